/*
 * A tester-only settings screen that reads and writes the app's named SharedPreferences file.
 * Buttons on it reset stored prompt and tutorial flags, or clear the network cache directory. A
 * proxy switch, host and port are validated together, and the switch is disabled whenever host and
 * port do not form a usable address. Static helpers let other code read the tester flags without
 * the fragment. A shared-preferences listener refreshes the settings-override summary when that
 * key changes.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.CacheUtils;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

import timber.log.Timber;

public class AdvancedSettingsFragment extends PreferenceFragmentCompat
    implements OnSharedPreferenceChangeListener {
  private static final String TAG = AdvancedSettingsFragment.class.getSimpleName();
  /**
   * The key is prefixed with the class's simple name, so the stored key depends on the class name.
   */
  public static final String PREFS_TESTER_SETTINGS_OVERRIDE = TAG + ".OVERRIDE_SETTINGS_SOURCE";
  public static final String PREFS_TESTER_DISABLE_ADS = TAG + ".DISABLE_ADS";
  /**
   * Unlike the other keys this one has no TAG prefix. getOverrideDelay reads it through the
   * string resource of the same value.
   */
  public static final String PREFS_TESTER_DISABLE_AD_ROTATION = ".DISABLE_AD_ROTATION";
  public static final String PREFS_TESTER_OVERRIDE_PAYWALL =
      AdvancedSettingsFragment.TAG + ".PREFS_TESTER_OVERRIDE_PAYWALL";

  /**
   * getPaywallOverride upper-cases the stored text before matching it to these names.
   */
  public enum PaywallOverride {AUTO, OFF, DEBUG}

  /**
   * Uses the resource string as the key, with a default of false when unset.
   */
  public static boolean shouldOverrideSessionTimeout(final Context context) {
    return MobileLocalNews.getSharedPreferences(context)
                          .getBoolean(context.getString(R.string.PREFS_TESTER_OVERRIDE_SESSION_TIMEOUT), false);
  }

  @Override
  public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

    // Name and mode must be set before the XML is inflated, so the preferences bind to the app's
    // file rather than the default one.
    getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
    getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
    addPreferencesFromResource(R.xml.tester_preferences);
    // The listener stays registered until the fragment is destroyed; only changes to the
    // settings-override key refresh summaries.
    getPreferenceManager()
        .getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);

    // findPreference returns null for a key that is not in tester_preferences, so each key used
    // here must exist in that XML.
    findPreference(getString(R.string.PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        Persistence.clearContentLastAccessed(MobileLocalNews.getSharedPreferences(getActivity()));
        Toast.makeText(
            getActivity(), "Cleared last access time for all subcategories", Toast.LENGTH_SHORT).show();
        return true;
      }
    });
    findPreference(getString(R.string.PREFS_TESTER_RESET_WELCOME_PROMPTS)).setOnPreferenceClickListener(
        new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(final Preference preference) {
            final FragmentActivity activity = getActivity();
            final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
            // Clearing these flags makes the weather, push onboarding and CCPA prompts eligible to
            // show again.
            Persistence.setUserPromptedForWeather(prefs, false);
            Persistence.clearHasOnboardedPush(prefs);
            Persistence.clearHasShownCcpa(prefs);

            Toast.makeText(activity, "Resetting warm welcome prompts", Toast.LENGTH_SHORT).show();
            return true;
          }
        });

    findPreference(getString(R.string.PREFS_TESTER_RESET_TUTORIAL_CARDS)).setOnPreferenceClickListener(
        new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(final Preference preference) {
            final FragmentActivity activity = getActivity();
            final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
            // Setting both flags back to true makes the location and weather tutorial cards show
            // again.
            Persistence.setShowLocationTutorial(prefs, true);
            Persistence.setShowWeatherTutorial(prefs, true);

            Toast.makeText(activity, "Resetting tutorial cards.", Toast.LENGTH_SHORT).show();
            return true;
          }
        });

    setupNetworkOverrides();
    updateSummaries();
  }

  private void setupNetworkOverrides() {
    final SwitchPreference enableProxy =
        findPreference(getString(R.string.PREFS_TESTER_ENABLE_PROXY));
    final EditTextPreference proxyHost =
        findPreference(getString(R.string.PREFS_TESTER_PROXY_HOST));
    final EditTextPreference proxyPort =
        findPreference(getString(R.string.PREFS_TESTER_PROXY_PORT));
    // One listener serves all three proxy preferences and branches on whether the changed key
    // belongs to the switch.
    final OnPreferenceChangeListener prefListener = new OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final Context context = preference.getContext();
        if (!Objects.equal(preference.getKey(), enableProxy.getKey())) {
          ((EditTextPreference) preference).setText((String) newValue);
          if (!updateProxySettings(enableProxy, proxyHost, proxyPort)) {
            Toast.makeText(context,
                           "Proxy disabled, Hostname must be an ip address",
                           Toast.LENGTH_SHORT)
                 .show();
          }
        } else {
          enableProxy.setChecked((Boolean) newValue);
          if (enableProxy.isChecked()) {
            Toast.makeText(context,
                           "Proxy enabled, Restart App to see network traffic",
                           Toast.LENGTH_SHORT)
                 .show();
          }
        }
        // Returning false stops the framework from saving newValue a second time, since the
        // branches above already applied it through setText or setChecked.
        return false;
      }
    };

    enableProxy.setOnPreferenceChangeListener(prefListener);
    proxyHost.setOnPreferenceChangeListener(prefListener);
    proxyPort.setOnPreferenceChangeListener(prefListener);

    // Runs once on open, so a previously saved invalid host or port disables the switch
    // immediately.
    updateProxySettings(enableProxy, proxyHost, proxyPort);

    findPreference(getString(R.string.PREFS_TESTER_RESET_NETWORK_CACHE)).setOnPreferenceClickListener(
        new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(final Preference preference) {
            String toast = "Cache cleared";
            // The application context lets the toast outlive the preference screen.
            final Context context = preference.getContext().getApplicationContext();
            try {
              CacheUtils.clearCacheDir(context, "network");
            } catch (IOException e) {
              toast = "Unable to clear cache";
              Timber.e(e, "Unable to clear network cache directory");
            }
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            return true;
          }
        });
  }

  /**
   * Returns true only when both host and port are non-empty and building the socket address did
   * not throw NetworkOnMainThreadException, nor IllegalArgumentException for a port that is not a
   * number from 0 to 65535. On failure the proxy switch is unchecked and disabled.
   */
  private boolean updateProxySettings(
      final SwitchPreference enableProxy,
      final EditTextPreference proxyHost,
      final EditTextPreference proxyPort) {
    final String hostNameOrIp = proxyHost.getText();
    final String port = proxyPort.getText();
    boolean isValidNetworkIp = false;
    if (!Strings.isNullOrEmpty(hostNameOrIp) && !Strings.isNullOrEmpty(port)) {
      isValidNetworkIp = true;
      try {
        //noinspection unused
        final InetSocketAddress socketAddress =
            new InetSocketAddress(hostNameOrIp, Integer.parseInt(port));
      } catch (NetworkOnMainThreadException | IllegalArgumentException e) {
        isValidNetworkIp = false;
      }
    }
    if (!isValidNetworkIp) {
      enableProxy.setChecked(false);
    }
    enableProxy.setEnabled(isValidNetworkIp);
    // Summaries show the raw entered values even when they are invalid.
    proxyHost.setSummary(hostNameOrIp);
    proxyPort.setSummary(port);
    return isValidNetworkIp;
  }

  public static boolean shouldDisableAds(final SharedPreferences prefs) {
    return prefs.getBoolean(PREFS_TESTER_DISABLE_ADS, false);
  }

  public static boolean shouldDisableRotation(final SharedPreferences prefs) {
    return prefs.getBoolean(PREFS_TESTER_DISABLE_AD_ROTATION, false);
  }

  /**
   * Defaults to AUTO when unset. A stored "debug" becomes DEBUG, while any text that matches no
   * constant makes valueOf throw IllegalArgumentException.
   */
  public static PaywallOverride getPaywallOverride(final SharedPreferences prefs) {
    return PaywallOverride.valueOf(
        prefs.getString(PREFS_TESTER_OVERRIDE_PAYWALL, PaywallOverride.AUTO.name())
             .toUpperCase(Locale.US));
  }

  /**
   * Returns -1 when the rotation-disable flag is set and null, not a number, when it is unset.
   */
  public static Integer getOverrideDelay(final Context context) {
    final String key = context.getString(R.string.PREFS_TESTER_DISABLE_AD_ROTATION);
    return MobileLocalNews.getSharedPreferences(context)
                          .getBoolean(key, false) ? -1 : null;
  }

  @Override
  public void onDestroy() {
    // Unregistering here pairs with the registration in onCreatePreferences, so changes after
    // destruction do not call back into the fragment.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(
      final SharedPreferences sharedPreferences,
      final String key) {
    // Changes to any other key are ignored here.
    if (key.equals(PREFS_TESTER_SETTINGS_OVERRIDE)) {
      updateSummaries();
    }
  }

  private void updateSummaries() {
    final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    // Looks the preference up by the constant key, not a resource string, and shows "none" when no
    // value is saved.
    findPreference(PREFS_TESTER_SETTINGS_OVERRIDE).setSummary(
        "Using host: " + prefs.getString(PREFS_TESTER_SETTINGS_OVERRIDE, "none"));
  }
}

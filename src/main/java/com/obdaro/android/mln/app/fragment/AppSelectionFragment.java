/*
 * Shows a spinner while the host's interactor fetches the app list with the stored username and
 * password, then an autocomplete field whose dropdown lists the fetched apps, with the saved app
 * moved to the front. Picking a row, or pressing Done with text typed, passes the chosen app's id
 * to the hosting activity through Host.onAppSelected. Pressing Done on an empty field asks the
 * host to remove the search, but only if the fragment was made dismissible. The hosting activity
 * must implement Host. A request is pending from onStart until a result callback arrives or onStop
 * cancels it.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * User sees a fragment with an edit field prompting them for the app name. As they type, a list
 * pops up showing available matches.
 */
public class AppSelectionFragment extends Fragment implements AppListLoginInteractor.Receiver {

    public static final String TAG = AppSelectionFragment.class.getSimpleName();
    private static final String ARG_DISMISSIBLE = TAG + ".ARG_DISMISSIBLE";
    private static final String ARG_USERNAME = TAG + ".ARG_USERNAME";
    private static final String ARG_PASSWORD = TAG + ".ARG_PASSWORD";

    /**
     * Implemented by the activity hosting this fragment.
     */
    public interface Host {
        /**
         * Receives the app's id, not the name shown in the field.
         */
        void onAppSelected(final String appId);

        void removeSearch();

        /**
         * Supplies the interactor that onStart uses to fetch the app list.
         */
        AppListLoginInteractor getLoginInteractor();
    }

    /**
     * When false, Done on an empty field leaves the fragment in place.
     */
    private boolean dismissible;

    /**
     * Credentials passed unchanged to requestApps; either may be null.
     */
    @Nullable
    private String username;

    @Nullable
    private String password;

    /**
     * Its item count decides in onStart whether the list must be fetched.
     */
    @Nullable
    private ArrayAdapter<AppInfoWrapper> appNameAdapter;

    @Nullable
    private ProgressBar progressBar;

    @Nullable
    private AutoCompleteTextView entryText;

    /**
     * Non-null only while a request is pending: set in onStart, cleared by either result callback
     * or by onStop.
     */
    private AppListLoginInteractor listLoginInteractor;

    /**
     * Use this to create the fragment.
     *
     * @param dismissible determines whether or not user can leave the fragment.
     * @return the fragment to show
     */
    @NonNull
    public static AppSelectionFragment newFragment(final boolean dismissible, @Nullable final String username, @Nullable final String password) {
        // Values go into the arguments bundle, which onCreate reads back.
        final Bundle args = new Bundle();
        args.putBoolean(ARG_DISMISSIBLE, dismissible);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        final AppSelectionFragment fragment = new AppSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();

        dismissible = args.getBoolean(ARG_DISMISSIBLE);
        username = args.getString(ARG_USERNAME);
        password = args.getString(ARG_PASSWORD);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        final View view = inflater.inflate(R.layout.fragment_app_selection, container, false);
        entryText = view.findViewById(R.id.enter_app_name);
        progressBar = view.findViewById(R.id.progress);
        // Each new view gets a new, empty adapter, so onStart fetches the list again after the
        // view is recreated.
        appNameAdapter = createAdapter(context);
        entryText.setAdapter(appNameAdapter);
        final View popupSpace = view.findViewById(R.id.popup_space);
        if (popupSpace != null) {
            // Sizes the dropdown to fill popup_space below its top padding. For example, a
            // measured height of 600 and a top padding of 40 give an offset of 40 and a dropdown
            // height of 560.
            popupSpace.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    final int newHeight = view.getMeasuredHeight();
                    entryText.setDropDownVerticalOffset(view.getPaddingTop());
                    entryText.setDropDownHeight(newHeight - view.getPaddingTop());
                    entryText.setDropDownWidth(view.getMeasuredWidth());
                    entryText.requestLayout();
                }
            });
        }
        entryText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // The position refers to the list the adapter currently shows, which is filtered
                // by the typed text.
                final AppInfoWrapper item = appNameAdapter.getItem(position);
                completeSelection(item);
            }
        });

        entryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId, @Nullable final KeyEvent event) {
                // Treated as "done" for the IME Done action, or for a key-down event whose
                // actionId equals IME_NULL (0). Any other action is left to the default
                // handling.
                final boolean handled = actionId == EditorInfo.IME_ACTION_DONE
                                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                            && actionId == KeyEvent.KEYCODE_UNKNOWN);
                // Done with text picks the first row of the filtered list. If nothing matches,
                // nothing is selected, but the action is still consumed.
                if (handled) {
                    final CharSequence text = view.getText();
                    // dismiss only acts when the fragment is dismissible; otherwise the empty Done
                    // is consumed and ignored.
                    if (text == null || text.length() == 0) {
                        dismiss();
                    } else {
                        if (appNameAdapter.getCount() > 0) {
                            final AppInfoWrapper item = appNameAdapter.getItem(0);
                            completeSelection(item);
                        }
                    }
                }
                // Returning true stops the default editor action from running as well.
                return handled;
            }
        });
        view.setClickable(true); // don't allow clicks through us
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty adapter means no list yet, so one is requested. A filled adapter, kept from
        // before a stop, is shown again without another fetch.
        if (appNameAdapter.getCount() == 0) {
            showLoading();

            // getHostingActivity throws an IllegalStateException if the activity does not
            // implement Host.
            listLoginInteractor = getHostingActivity().getLoginInteractor();
            listLoginInteractor.requestApps(username, password, this);
        } else {
            showEntryField();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling and clearing here means a result never arrives after stop, and the next
        // onStart starts a fresh request.
        if (listLoginInteractor != null) {
            listLoginInteractor.cancelRequest();
            listLoginInteractor = null;
        }
    }

    @Override
    public void onLoginSuccess(List<AppDescription> availableApps) {
        // No request is pending any more, so onStop has nothing to cancel.
        listLoginInteractor = null;
        setAvailableApps(availableApps);
        showEntryField();
    }

    @Override
    public void onLoginFailed() {
        // The adapter stays empty, so the next onStart requests the list again.
        listLoginInteractor = null;
        Toast.makeText(getActivity(), "Failed to get app list", Toast.LENGTH_SHORT).show();
    }

    private void completeSelection(final AppInfoWrapper info) {
        final FragmentActivity activity = getActivity();
        // Without an attached activity the selection is dropped, because both the keyboard and the
        // host need it.
        if (activity != null) {
            hideInputMethod(activity);
            getHostingActivity().onAppSelected(info.id);
        }
    }

    /**
     * Builds the dropdown list in the given order, except that the saved app, if present, is moved
     * to the front. For example, apps [A, B, C, D] with C saved give [C, A, B, D]. With no saved
     * id, or one not found in the list, the order is unchanged.
     */
    private void setAvailableApps(final List<AppDescription> apps) {
        Optional<String> curApp = Optional.absent();
        if (getActivity() != null) {
            curApp = MobileLocalNews.getInstance(getActivity()).getSavedAppId();
        }
        // Remains null when no reordering applies; it is then filled from the list as it stands.
        FluentIterable<AppDescription> iterable = null;
        if (curApp.isPresent()) {
            final String app = curApp.get();
            // Look for the currently selected app
            int idx = -1;
            // Stops at the first matching id, so any later duplicate of that id keeps its place.
            for (int i = 0, size = apps.size(); i < size; i++) {
                if (app.equals(apps.get(i).getId())) {
                    idx = i;
                    break;
                }
            }
            // if it is found, move it to the front
            if (idx > -1) {
                iterable = FluentIterable.from(ImmutableList.of(apps.get(idx)))
                        .append(apps.subList(0, idx))
                        .append(apps.subList(idx + 1, apps.size()));

            }
        }

        if (iterable == null) {
            iterable = FluentIterable.from(apps);
        }
        // Converts each description to a wrapper, which keeps the name, id and icon URL.
        final List<AppInfoWrapper> infos = iterable.transform(AppInfoWrapper.CONVERTER).toList();

        // Replaces the old contents entirely, so a second load does not append duplicates.
        appNameAdapter.clear();
        appNameAdapter.addAll(infos);
        appNameAdapter.notifyDataSetChanged();
    }

    /**
     * Only one of the field and the spinner is visible at a time.
     */
    private void showLoading() {
        entryText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showEntryField() {
        progressBar.setVisibility(View.GONE);
        entryText.setVisibility(View.VISIBLE);
        entryText.clearAnimation();
        // Fades the field in to full opacity over 300 ms.
        entryText.animate().alpha(1f).setDuration(300).start();
        entryText.showDropDown();
        // Setting the same text again runs the field's filtering against the newly loaded list,
        // and the selection puts the cursor at the end.
        final String text = entryText.getText().toString();
        entryText.setText(text);
        entryText.setSelection(text.length());
        entryText.requestFocus();
        final Context context = getActivity();
        if (context != null) {
            final InputMethodManager input = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks for the soft keyboard so the user can type right away.
            input.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void hideInputMethod(final Context context) {
        final InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            // Uses the entry field's window token, so this needs the view to exist.
            mgr.hideSoftInputFromWindow(entryText.getWindowToken(), 0);
        }
    }

    /**
     * If dismissible, hides the keyboard and asks the host to remove the search.
     *
     * @return whether the fragment is dismissible
     */
    private boolean dismiss() {
        if (dismissible) {
            final FragmentActivity activity = getActivity();
            hideInputMethod(activity);
            if (activity instanceof Host) {
                ((Host)activity).removeSearch();
            }
        }
        return dismissible;
    }

    @NonNull
    private Host getHostingActivity() {
        final FragmentActivity activity = getActivity();
        // Fails fast with an IllegalStateException when the fragment is detached or the activity
        // lacks Host.
        Preconditions.checkState(activity != null && activity instanceof Host, "Containing activity must implement Host");
        return (Host)activity;
    }

    @NonNull
    private ArrayAdapter<AppInfoWrapper> createAdapter(final Context context) {
        // Each row shows the wrapper's toString, the app name, in R.id.text, and the app's icon
        // beside it.
        return new ArrayAdapter<AppInfoWrapper>(context, R.layout.app_list_cell_layout, R.id.text) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                // Caches the icon view in the row's tag, so recycled rows skip the findViewById
                // lookup.
                ImageView imageView = (ImageView)view.getTag(R.id.icon);
                if (imageView == null) {
                    imageView = view.findViewById(R.id.icon);
                    view.setTag(R.id.icon, imageView);
                }

                final AppInfoWrapper app = getItem(position);
                final String iconUri = app.iconUri;
                // A null or empty URL is passed as null, so Picasso shows only the placeholder.
                // Loading into a recycled row's ImageView replaces that view's earlier request.
                Picasso.get().load(Strings.isNullOrEmpty(iconUri) ? null : iconUri)
                        .placeholder(R.drawable.image_placeholder)
                        .fit()
                        .centerInside()
                        .into(imageView);
                return view;
            }
        };
    }

    /**
     * Holds the name, id and icon of an app; shows the name as its text.
     */
    private static class AppInfoWrapper {
        final String name;
        final String id;
        final String iconUri;

        public AppInfoWrapper(String name, String id, String iconUri) {
            this.name = name;
            this.id = id;
            this.iconUri = iconUri;
        }

        @Override
        public String toString() {
            // The adapter shows this text, and its filter matches typed text against it.
            return name;
        }

        /**
         * Maps each AppDescription's name, id and icon URL into a wrapper. setAvailableApps uses
         * it.
         */
        public static Function<AppDescription, AppInfoWrapper> CONVERTER = new Function<AppDescription, AppInfoWrapper>() {
            @Override
            public AppInfoWrapper apply(AppDescription input) {
                return new AppInfoWrapper(input.getName(), input.getId(), input.getIconUrl());
            }
        };
    }
}

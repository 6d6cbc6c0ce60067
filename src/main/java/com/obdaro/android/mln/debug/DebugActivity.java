/*
 * A debug screen with two switches and a text block. The debug switch reads and writes the
 * session's debug mode. The WebView debug switch reads and writes an app-level setting and then
 * shows back the stored value. One change listener handles both switches by view id, and the text
 * block is rebuilt from DebugUtils on each resume and scrolled to the top.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;

public class DebugActivity extends MLNBaseActivity implements CompoundButton.OnCheckedChangeListener {

    Switch mDebugEnabled;
    Switch mWebViewDebugEnabled;
    TextView mDebugInfo;

    /**
     * Builds an explicit intent that opens this screen.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, DebugActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the base onCreate has already started finishing the activity.
        if (isFinishing())
            return;

        setContentView(R.layout.debug_layout);

        mDebugEnabled = findViewById(R.id.debug_enabled_switch);
        mDebugEnabled.setOnCheckedChangeListener(this);

        mWebViewDebugEnabled = findViewById(R.id.webview_debug_switch);
        // The WebView switch is set before its listener is attached, so setting its first state
        // writes nothing.
        mWebViewDebugEnabled.setChecked(
                MobileLocalNews.getInstance(this).getWebviewDebugEnable()
        );
        mWebViewDebugEnabled.setOnCheckedChangeListener(this);

        // The debug switch's listener is already attached, so checking it here calls onDebugClick
        // and writes the current mode back unchanged. The WebView switch is already in the right
        // state, so it fires nothing.
        configureDebug();
        configureWebViewDebug();


        mDebugInfo = findViewById(R.id.debug_information);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The text is rebuilt on each resume, so it shows values changed since the last visit.
        mDebugInfo.setText(DebugUtils.getDebugTextBlob(this));
        final ScrollView scrollView = findViewById(R.id.debug_scroll);
        scrollView.scrollTo(0,0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void configureDebug() {
        boolean debugMode = MLNSession.getExistingInstance(this).inDebugMode();
        mDebugEnabled.setChecked(debugMode);
    }

    private void onDebugClick(boolean checked){
        MLNSession.getExistingInstance(this).setDebugMode(checked);
    }

    private void configureWebViewDebug() {
        boolean debugMode = MobileLocalNews.getInstance(this).getWebviewDebugEnable();
        mWebViewDebugEnabled.setChecked(debugMode);
    }

    private void onWebViewDebugClick(boolean checked){
        MobileLocalNews instance = MobileLocalNews.getInstance(this);
        instance.setWebviewDebugEnable(checked);
        // Reads the stored value back, so the switch shows what was actually kept. Setting the
        // same state again fires no further change.
        mWebViewDebugEnabled.setChecked(instance.getWebviewDebugEnable());
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any switch other than the two known ones throws.
        int vId = buttonView.getId();
        if(vId == mDebugEnabled.getId()) {
            onDebugClick(isChecked);
        }else if(vId == mWebViewDebugEnabled.getId()){
            onWebViewDebugClick(isChecked);
        }else{
            throw new  IllegalStateException("onCheckedChanged called for unknown view " + buttonView);
        }
    }
}

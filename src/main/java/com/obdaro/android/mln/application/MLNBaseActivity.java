package com.obdaro.android.mln.application;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

/**
 * A screen that needs the loaded app. Started before loading is complete (e.g. restored after the
 * process died), it hands its own intent to the loading screen and finishes; subclasses check
 * isExpiring (or isFinishing) after super.onCreate and skip their setup.
 */
public class MLNBaseActivity extends AppCompatActivity {
    private boolean expiring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is static and only loading sets it, so a screen restored into a fresh process
        // finds it false.
        if (!MobileLocalNews.isLoadingComplete()) {
            expiring = true;
            startActivity(AppLoadingActivity.newIntent(this, getIntent()));
            finish();
        }
    }

    /**
     * True once this screen has handed off and is finishing.
     */
    public boolean isExpiring() {
        return expiring;
    }
}

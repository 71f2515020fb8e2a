package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.mirabex.tunekast3.R;

/**
 * The web screen without header over the whole screen (the YouTube page when the player fails).
 */
public class FullScreenWebActivity extends WebContentActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.full_screen_web_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}

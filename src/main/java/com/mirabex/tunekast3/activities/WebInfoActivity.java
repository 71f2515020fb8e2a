package com.mirabex.tunekast3.activities;

/**
 * An information page (menu and slider view type "web").
 */
public class WebInfoActivity extends WebContentActivity {
}

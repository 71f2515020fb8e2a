package com.mirabex.tunekast3.activities;

/**
 * The Nielsen opt-out page given by NielsenHelper.
 */
public class NielsenSetupActivity extends WebContentActivity {
}

/*
 * Lists each push-notification tag from the injected helper as a titled checkbox and lets the user
 * switch tags on or off. Each checkbox keeps its tag entry object and writes its new state
 * straight into that entry. The tags are sent only when the user leaves, through the header back
 * button or the system back key. If the helper returns no list, the screen closes at once.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.AbstractMap;
import java.util.ArrayList;

public class OneSignalTagsSetupActivity extends BaseActivity {

    private ViewGroup itemsContainer;

    @Inject
    private OneSignalHelper oneSignalHelper;

    /**
     * These three hooks from the base class are left empty; this screen does not save or restore
     * any state of its own.
     */
    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.one_signal_avtivity);

        // Setup header
        String title = getString(R.string.one_signal_setup_title);
        ((TextView) findViewById(R.id.header_title_textview)).setText(title);
        // The header back button sends the tags before finishing, so leaving by either button or
        // the back key sends them.
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oneSignalHelper.sendTags();
                finish();
            }
        });

        itemsContainer = (ViewGroup) findViewById(R.id.one_signal_items_layout);

        initialize();
    }

    @Override
    public void onBackPressed() {
        oneSignalHelper.sendTags();
        super.onBackPressed();
    }

    private void initialize() {
        ArrayList<AbstractMap.SimpleEntry<String, Boolean>> oneSignalTags = oneSignalHelper.getTags();
        // A null list closes the screen; an empty list leaves it open with no rows.
        if (oneSignalTags == null) {
            LogFactory.get().e(OneSignalTagsSetupActivity.class, "Fail to start, there is no items to configure.");
            finish();
            return;
        }

        LayoutInflater inflater = getLayoutInflater();

        for (final AbstractMap.SimpleEntry<String, Boolean> tag : oneSignalTags) {
            // Each row is inflated without a parent and added to the container on the next line.
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.one_signal_item_layout, null);
            itemsContainer.addView(item);

            String tagTitle = oneSignalHelper.getTitle(tag.getKey());
            ((TextView) item.findViewById(R.id.one_signal_item_text)).setText(tagTitle);

            CheckBox itemCheckbox = (CheckBox) item.findViewById(R.id.one_signal_item_checkbox);
            // The checked state is set before the listener is attached, so filling in the start
            // value does not fire a change.
            itemCheckbox.setChecked(tag.getValue());
            // The checkbox holds its own entry, so the shared listener code finds which tag to
            // update from the view it is given.
            itemCheckbox.setTag(tag);

            itemCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AbstractMap.SimpleEntry<String, Boolean> tag = (AbstractMap.SimpleEntry<String, Boolean>) buttonView.getTag();
                    // Only the entry's value changes here; nothing is sent until the user leaves
                    // the screen.
                    tag.setValue(isChecked);
                }
            });
        }
    }
}

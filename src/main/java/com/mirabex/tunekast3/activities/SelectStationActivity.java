/*
 * Builds the list from the SelectMultistationParameters extra through
 * MultistationActivity.fillStationsAndPodcasts and shows it with StationListAdapter. The adapter's
 * row click handler reads each row's ViewHolder tag to return the chosen id. The screen ends with
 * setResult followed by finish, returning either RESULT_SELECTED with EXTRA_ID or RESULT_NOW. The
 * injected AtlasCache goes to the adapter; it is activated in onResume and has its requests
 * cancelled in onPause, following the screen's visibility.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * The stations of one genre or city picked in MultistationActivity (extras
 * SelectMultistationParameters, name, is_first). A tap returns RESULT_SELECTED with the station
 * id; "now" (not on the first start) returns RESULT_NOW to go on with the current station.
 */
public class SelectStationActivity extends BaseActivity {

    /**
     * Injected by name, so the binding for "podcasts_playlist" decides which cache instance the
     * adapter shares.
     */
    @Inject
    @Named("podcasts_playlist")
    private AtlasCache atlasCache;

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
        setContentView(R.layout.select_station_activity);

        // Defaults to false, so a caller that omits is_first gets the now button.
        boolean isFirst = getIntent().getBooleanExtra("is_first", false);
        setupHeader(getIntent().getStringExtra("name"));

        View nowButton = findViewById(R.id.select_station_now);
        // GONE also takes the button out of the layout, not only out of sight.
        nowButton.setVisibility(isFirst ? View.GONE : View.VISIBLE);
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult must come before finish for the caller to receive RESULT_NOW.
                setResult(MultistationActivity.ActivityResults.RESULT_NOW);
                finish();
            }
        });

        // The extra is required: without it params is null and params.getItems() throws.
        SelectMultistationParameters params = (SelectMultistationParameters) getIntent()
                .getSerializableExtra(SelectMultistationParameters.class.getSimpleName());

        StationListAdapter adapter = new StationListAdapter(this, R.layout.select_station_item,
                MultistationActivity.fillStationsAndPodcasts(this, params.getItems(), isFirst));
        adapter.setProperties(handlerWrapper, getLayoutInflater(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
                // A clicked view without a ViewHolder tag is ignored, so the screen never returns
                // RESULT_SELECTED without an id.
                if (holder != null) {
                    Intent intent = new Intent();
                    intent.putExtra(MultistationActivity.ActivityResults.EXTRA_ID, holder.id);
                    setResult(MultistationActivity.ActivityResults.RESULT_SELECTED, intent);
                    finish();
                }
            }
        }, atlasCache);
        ((ListView) findViewById(R.id.screens_list)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        atlasCache.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        atlasCache.cancelAll();
    }
}

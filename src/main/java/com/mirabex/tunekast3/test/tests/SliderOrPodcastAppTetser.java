/*
 * Rewrites data at numbered test points so the app can be tried as a podcast-app or live station,
 * with an extra menu item, a forced seek-bar setting and a fresh multistation checksum. Its five
 * flags come from a JSON configuration that setConfiguration parses and also stores in the default
 * shared preferences, and getConfiguration reloads it from there on a later run. prepareTestData
 * acts on the incoming model for each point. Points 1132 and 3002 work as a pair: 1132 records the
 * real menu URL that 3002 later downloads, so 1132 must run first.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class SliderOrPodcastAppTetser extends SimpleTester {
    /**
     * Real menu URL captured at point 1132 and downloaded at point 3002; it stays null until 1132
     * has run.
     */
    private String lastNavigationUrl;
    private Context context;
    /**
     * These initial values matter only when no configuration has been saved yet, because
     * getConfiguration then builds the first JSON from them: Enabled false, Podcast_App and Live
     * true, and the other two flags false.
     */
    private boolean enabled = false;
    private boolean forcePodcastApp = true;
    private boolean forceLive = true;
    private boolean showSeekBar = false;
    private boolean renewMultistaionMd5;
    /**
     * Appends the current epoch milliseconds to a fixed prefix, so calls made in different
     * milliseconds give different values.
     */
    String getMultistationMasterMd5() {
        return "test_md5_"+Calendar.getInstance().getTimeInMillis();
    }

    public SliderOrPodcastAppTetser (TestingHelper helper, Context context) {
        super(helper);
        RoboGuice.injectMembers(context, this);
        this.context = context;
        // Runs the saved or default configuration through setConfiguration so the boolean fields
        // match it right after construction.
        setConfiguration(getConfiguration());
    }

    @Override
    public String getName () {
        return "Podcast app and slider tester";
    }


    @Override
    public void setConfiguration (Object configuration) {
        // Null, or any type other than JSONObject or String, goes to the base class; a String that
        // fails to parse is logged and ignored, leaving the flags and the stored copy unchanged.
        if (configuration != null && (configuration instanceof JSONObject || configuration instanceof String)){

            JSONObject json = null;
            if (configuration instanceof String){
                try {
                    json = new JSONObject((String)configuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                json = (JSONObject)configuration;
            }
            // The optBoolean fallbacks apply only to missing keys; for example, JSON without Live
            // sets forceLive to false even though the field started true.
            enabled = json.optBoolean("Enabled", true);
            forcePodcastApp = json.optBoolean("Podcast_App", true);
            forceLive = json.optBoolean("Live", false);
            showSeekBar = json.optBoolean("Show_seek_bar", false);
            renewMultistaionMd5 = json.optBoolean("Renew_multistation_master_md5", true);
            // commit writes synchronously, so this copy is what getConfiguration reads whenever
            // the in-memory configuration is null.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SLIDER_PODCAST_TESTER_CONFIG", json.toString()).commit();
            this.configuration = json;
        }
        else {
            super.setConfiguration(configuration);
        }
    }

    @Override
    public View createConfigurationView (Runnable onConfigurationComplete) {

        // The editor is prefilled from the current configuration; on completion its result goes
        // through setConfiguration, which updates and persists the flags, and then the caller's
        // callback runs.
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(context);
        builder.fromJson((JSONObject) getConfiguration());
        builder.compile(new Runnable() {
            @Override
            public void run () {
                setConfiguration(builder.getResult());
                onConfigurationComplete.run();
            }
        });

        return builder.getView();
    }

    @Override
    public Object getConfiguration () {
        // Stored preferences take precedence over field defaults, and preferences are read only
        // while the in-memory configuration is null.
        if (this.configuration == null) {
            final String configurationString  = PreferenceManager.getDefaultSharedPreferences(context).
                    getString("SLIDER_PODCAST_TESTER_CONFIG", null);
            try {
                if (TextUtils.isEmpty(configurationString)){
                    configuration = new JSONObject()
                            .put("Enabled", enabled)
                            .put("Podcast_App", forcePodcastApp)
                            .put("Live", forceLive)
                            .put("Show_seek_bar", showSeekBar)
                            .put("Renew_multistation_master_md5", renewMultistaionMd5)
                            ;
                } else {
                    configuration = new JSONObject(configurationString);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Leaving it null makes the next call try loading again.
                configuration = null;
            }
        }
        return configuration;
    }

    @Override
    public Object prepareTestData (int didYouKnow, Object model, Object... args) {
        switch (didYouKnow){
            case 1132:
                // redirect the menu url to the test menu point
                lastNavigationUrl = (String)model;
                model = testingHelper.testUriForPoint(3002);
                LogFactory.get().i(SliderOrPodcastAppTetser.class, "update url from "+lastNavigationUrl + "to :"+model);
                break;
            case 3002:
                LogFactory.get().i(SliderOrPodcastAppTetser.class, "Add test menu item");
                // Fetches the real menu, appends a settings-event item to the htaskbar items array
                // and raises its count by one (for example 4 becomes 5), then appends the whole
                // menu JSON to the StringBuilder passed as model; any failure is logged and leaves
                // the builder untouched.
                String menuData = MirabexHttpUtils.downloadString(lastNavigationUrl);
                try {
                    JSONObject menu = new JSONObject(menuData);

                    JSONObject item = new JSONObject();
                    item.put("name", "Test Settings Item");
                    item.put("event_name", MenuActions.EVENT_SETTINGS);
                    item.put("enabled_url","http://static.example/stations/st_grp_88888/st_88888/img/as/80x128/st_88888_icon.png");
                    item.put("enabled_md5","5b24c4537475644f3b70fc85a48ff323");

                    JSONObject htaskBar = menu.optJSONObject("htaskbar");

                    JSONArray items = htaskBar.optJSONArray("items");

                    items.put(item);
                    htaskBar.put("count", htaskBar.optInt("count")+1);

                    ((StringBuilder)model).append(menu.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2090:
                // force update multistation md5

                if (enabled && renewMultistaionMd5){
                    ((MultistationMaster)model).setListMd5(getMultistationMasterMd5());
                    LogFactory.get().i(SliderOrPodcastAppTetser.class, "Renew multistation md5");
                }
                break;
            case 2050:
                if (enabled){

                    // Both flags can be on at once, and the Live branch runs second, so with both
                    // true the station ends as type 0.
                    if (forcePodcastApp){
                        ((StationProfile)model).setStationType(3);
                        LogFactory.get().i(SliderOrPodcastAppTetser.class, "Set station type to: PODCAST APP");
                    }
                    if (forceLive){
                        ((StationProfile)model).setStationType(0);
                        LogFactory.get().i(SliderOrPodcastAppTetser.class, "Set station type to: LIVE");
                    }

                }
                break;
            case 10010:
                // When disabled, the incoming Boolean is returned as is; when enabled, it is
                // replaced by the showSeekBar flag.
                Boolean bres = (Boolean)model;
                if (enabled){
                    bres = showSeekBar;
                    LogFactory.get().i(SliderOrPodcastAppTetser.class, "Show seek bar "+bres);
                }

                model = bres;
                break;
        }
        return model;
    }

    @Override
    public void executeTest (int didYouKnow, Object... args) {
        switch (didYouKnow){
            case 100:
                // Reapplies the configuration on each splash screen, re-reading the flags and
                // rewriting the stored copy.
                if (args[0] instanceof SplashActivity) {
                    setConfiguration(getConfiguration());
                }
                break;
        }
    }


}

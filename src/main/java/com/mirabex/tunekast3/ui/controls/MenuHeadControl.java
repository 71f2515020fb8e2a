/*
 * Sets up the menu header: its layout and station logo image share one click listener that
 * broadcasts a local web action with the station's website URL, and setupView then starts loading
 * the logo asynchronously. It treats player as a MenuController, using its data manager for the
 * station profile and its image loader and handler for the logo. The station profile must already
 * be available in the data manager when setupView runs and on every click.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

/**
 * Implements behavior for logo object in the menu
 * 
 */
public class MenuHeadControl extends UiControl {

    private ViewGroup layout;
    private ImageView stationImage;

    public MenuHeadControl(UiController player, int id) {
        super(player, id);
    }

    @Override public void setupView(final UiCalculations calc, View rootView) {
        super.setupView(calc, rootView);
        layout = (ViewGroup) rootView.findViewById(R.id.menu_header);
        stationImage = (ImageView) rootView.findViewById(R.id.menu_station_image);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override public void onClick(View v) {
                // The cast needs this control's player to be a MenuController; the URL is read
                // fresh on each click.
                String url = ((MenuController) player).getDataManager().getStationProfile()
                    .getWebSiteUrl();
                Intent intent = new Intent();
                intent.setAction("com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", "web1");
                intent.putExtra("action_url", url);
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);

            }
        };

        layout.setOnClickListener(listener);
        stationImage.setOnClickListener(listener);

        calc.setup(R.id.menu_header, layout);
        calc.setup(R.id.menu_station_image, stationImage);

        // Loading starts only after the views are found, since the callback writes into
        // stationImage.
        loadLogoImage();
    }

    private void loadLogoImage() {
        final MenuController menuController = ((MenuController) player);

        String url = menuController.getDataManager().getStationProfile().getLogoUrl();
        String md5 = menuController.getDataManager().getStationProfile().getLogoMd5();

        // The profile's MD5 goes with the URL under the fixed name "logo-icon"; a null result is
        // only logged and leaves the current image in place.
        menuController.getImageLoader().asyncLoadImage(url, "logo-icon", md5, true,
            new ImageLoader.LoadedCallback() {

                @Override public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
                    if (imageLoaderResult != null) {

                        LogFactory.get().i(MenuController.class, "Logo image loaded");

                        final Bitmap bitmap =
                            MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult
                            .getRawImage());
                        // If the raw image cannot be turned into a bitmap, nothing is shown or
                        // logged.
                        if (bitmap != null) {
                            // Setting the bitmap is posted to the controller's handler, so the
                            // view is updated there whatever thread the callback ran on.
                            menuController.getHandler().post(new Runnable() {
                                @Override public void run() {
                                    stationImage.setImageBitmap(bitmap);
                                }
                            });
                        }
                    } else {
                        LogFactory.get().i(MenuController.class, "Fail to load Logo image");
                    }
                }
            }, menuController.getHandler());
    }

    @Override public String getName() {
        return "Menu Header";
    }

    @Override public HashMap<String, View> listUsedViews() {
        HashMap<String, View> map = new HashMap<String, View>();
        map.put("layout", layout);
        map.put("stationImage", stationImage);
        return map;
    }
}

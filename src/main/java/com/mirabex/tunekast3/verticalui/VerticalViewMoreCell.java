/*
 * Shows a "more" cell that opens a follow-up screen by broadcasting a menu-item click within the
 * app. Binding code fills the link fields through the setters. The click listener set in
 * initialize reads those fields at click time and picks one of three intents based on the item
 * type of the bound data. clearBlockData resets the link fields to empty strings and the extended
 * data to null, but leaves nextScreenTitle unchanged.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;

import java.io.Serializable;

public class VerticalViewMoreCell extends VerticalItemView {

    /**
     * Strings start empty rather than null, so an unbound cell sends empty extras.
     */
    private String url = "";
    private Serializable extendedData;
    private String destType = "";
    private String line1 = "";
    private String line2 = "";
    private String imgUrl = "";
    private String imgMd5 = "";
    /**
     * Used as the title only in the weather and traffic branches; the general branch uses line1.
     */
    private String nextScreenTitle = "";

    public VerticalViewMoreCell(Context context) {
        super(context);
    }

    public VerticalViewMoreCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewMoreCell(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Item type 12 sends the weather menu name with the station profile's weather URL,
                // and type 13 the traffic name with its traffic URL; any other type, or no data,
                // uses this cell's destType and url.
                if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.KZENFM.menuItemClicked");
                    intent.putExtra("com.mirabex.KZENFM.USE_NAME", true);
                    intent.putExtra("com.mirabex.KZENFM.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
                    intent.putExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
                    intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
                    intent.putExtra("nxt_scrn_title", nextScreenTitle);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 13) {
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.KZENFM.menuItemClicked");
                    intent.putExtra("com.mirabex.KZENFM.USE_NAME", true);
                    intent.putExtra("com.mirabex.KZENFM.menuItemExtras", MenuActions.TRAFFIC_NAME);
                    intent.putExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);
                    intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
                    intent.putExtra("nxt_scrn_title", nextScreenTitle);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {
                    // destType is sent as both the menu name and the reference name, and url as
                    // both the next-screen URL and view_type.
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.KZENFM.menuItemClicked");
                    intent.putExtra("com.mirabex.KZENFM.USE_NAME", true);
                    intent.putExtra("com.mirabex.KZENFM.menuItemExtras", destType);
                    intent.putExtra("com.mirabex.KZENFM.EXTRA_APP_REF_NAME", destType);
                    intent.putExtra("nxt_scrn_url", url);
                    intent.putExtra("nxt_scrn_title", line1);
                    intent.putExtra("view_type", url);
                    // Without extended data the intent carries no EXTENDED_DATA extra at all.
                    if (extendedData != null) {
                        intent.putExtra("EXTENDED_DATA", extendedData);
                    }
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        });

        TextView moreTextView = (TextView) findViewById(R.id.vertical_view_more_label);
        // The layout must contain vertical_view_more_label; its text is set in the controller's
        // copperplate font, bold.
        moreTextView.setTypeface(controller.getCopperplateFont(), Typeface.BOLD);
    }

    public void setExtendedData(Serializable extendedData) {
        this.extendedData = extendedData;
    }

    public Serializable getExtendedData() {
        return extendedData;
    }

    public String getUrl() {
        return url;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDestType() {
        return destType;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getImgMd5() {
        return imgMd5;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    @Override
    public void clearBlockData() {
        // nextScreenTitle keeps its last value until setNextScreenTitle is called again.
        super.clearBlockData();

        url = "";
        destType = "";
        line1 = "";
        line2 = "";
        imgUrl = "";
        imgMd5 = "";
        extendedData = null;
    }
}

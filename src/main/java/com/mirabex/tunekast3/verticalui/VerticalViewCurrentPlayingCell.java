/*
 * Shows the currently playing item as a clickable cell, and on a tap broadcasts the item's action
 * and display details within the app. initialize finds the image view and gives both the cell and
 * the image one shared click listener. The listener reads whatever item setDisplayableItem last
 * supplied. clearBlockData drops that item, so a recycled cell ignores taps until a new item is
 * set.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

public class VerticalViewCurrentPlayingCell extends VerticalItemView {
    private ImageView imageView;
    private CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem;

    public VerticalViewCurrentPlayingCell(Context context) {
        super(context);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewCurrentPlayingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayableItem(
            CurrentMasterFactory.CurrentPlayingDisplayableItem displayableItem) {
        this.displayableItem = displayableItem;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The layout must contain currentMasterImageView; the same listener is set on the image,
        // so a tap on it acts like a tap on the cell.
        imageView = (ImageView) findViewById(R.id.currentMasterImageView);
        imageView.setClickable(true);
        setClickable(true);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps between clearBlockData and the next setDisplayableItem send nothing.
                if (displayableItem == null) {
                    return;
                }

                Intent intent = new Intent();
                intent.setAction("com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", displayableItem.playDisplayableGetCellAtmType());
                intent.putExtra("action_url", displayableItem.playDisplayableGetCellAtmUrl());
                intent.putExtra("line1", displayableItem.playDisplayableGetTitle());
                intent.putExtra("line2", displayableItem.playDisplayableGetDescription());
                intent.putExtra("img_url", displayableItem.playDisplayableGetCellImageUrl());
                intent.putExtra("img_md5", displayableItem.playDisplayableGetCellImageMd5());

                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // get it.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        };

        setOnClickListener(listener);
        imageView.setOnClickListener(listener);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        displayableItem = null;
    }
}

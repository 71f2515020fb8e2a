package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * Full-width title row of a block: either a text title or a title image (the controller's
 * setupTitle shows one and hides the other).
 */
public class VerticalViewTitleCell extends VerticalItemView {
    private TextView titleTextView;
    private ImageView titleImageView;

    public VerticalViewTitleCell(Context context) {
        super(context);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();

        titleTextView = (TextView) findViewById(R.id.vertical_view_title_text);
        titleImageView = (ImageView) findViewById(R.id.vertical_view_title_image);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getTitleImageView() {
        return titleImageView;
    }
}

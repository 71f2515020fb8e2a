/*
 * Serves as the base layout for cells in the vertical list. It remembers the row it is bound to,
 * an assigned size and a style number. initialize must run before the injected
 * VerticalUiController is used, because injection happens only there. A static helper renders a
 * view tree's class names for logging.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.inject.Inject;

import roboguice.RoboGuice;

public class VerticalItemView extends RelativeLayout {

    /**
     * The row currently bound to this cell; clearBlockData sets it back to null while the block is
     * loading.
     */
    protected VerticalUiLine data;

    private int viewWidth;
    private int viewHeight;
    private int viewStyle;

    public VerticalItemView(Context context) {
        super(context);
    }

    public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Assumes layout params are already set, as createHolder does before use. The params are
     * edited in place without a new layout request.
     */
    public void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
    }

    public int getViewStyle() {
        return viewStyle;
    }

    public void setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public VerticalUiLine getData() {
        return data;
    }

    public void setData(VerticalUiLine data) {
        this.data = data;
    }

    @Inject
    protected VerticalUiController controller;

    public void initialize() {
        RoboGuice.injectMembers(getContext(), this);
    }

    /**
     * Walks the tree recursively and writes class simple names. For example, a LinearLayout with a
     * TextView and an ImageView yields "LinearLayout = [TextView, ImageView,  ]", and nested
     * groups appear in their own brackets.
     */
    public static String logViewTypes(ViewGroup view) {
        StringBuilder result = new StringBuilder();
        if (view == null) {
            result.append("view is null");
        } else {
            result.append(view.getClass().getSimpleName() + " = [");
            for (int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChildAt(i);
                if (v instanceof ViewGroup) {
                    result.append(logViewTypes((ViewGroup) v));
                    result.append(", ");
                } else {
                    result.append(v.getClass().getSimpleName() + ", ");
                }
            }
            result.append(" ]");
        }

        return result.toString();
    }


    public void clearBlockData() {
        this.data = null;
    }
}

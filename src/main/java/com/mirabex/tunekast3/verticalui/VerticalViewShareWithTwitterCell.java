/*
 * A share cell that, for non-empty text, sends a tweet through the controller's share UI
 * controller and then hides the keyboard. Construction and initialization are left to the base
 * share cell.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class VerticalViewShareWithTwitterCell extends VerticalViewShareCell
{

    public VerticalViewShareWithTwitterCell(Context context)
    {
        super(context);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public VerticalViewShareWithTwitterCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void initialize()
    {
        super.initialize();
    }

    @Override
    protected void doShare(String text)
    {
        // Null or empty text is ignored, so in that case no tweet is sent and the keyboard stays
        // open.
        if (!TextUtils.isEmpty(text))
        {
            controller.getShareUiController().tweet(this, text);
            hideKeyboard();
        }
    }

}

/*
 * A vertical list cell that shows up to three lines of RSS text, with a loading image in its place
 * until setIsLoading(false) is called. Setters store the target URL, title, source and guid. A
 * click packs them into a local broadcast whose action type is video_episode for a YouTube item
 * with a guid, and web1 otherwise. Views are looked up in initialize, so it must run before any
 * setter that touches the content or loading views. clearBlockData resets the stored fields and
 * hides the text so the cell can be reused for another block.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewTextRssCell extends VerticalItemView
{

    private ImageView loadingImage;
    private EllipsizingTextView contentView;
    
    /**
     * Fields default to the empty string, so the click broadcast carries empty rather than null
     * extras unless a setter is given null.
     */
    private String url = "";
    private String nextScreenTitle = "";
    private String source = "";
    private String guid = "";
    
    
    public VerticalViewTextRssCell(Context context)
    {
        super(context);
    }
    
    public VerticalViewTextRssCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public VerticalViewTextRssCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    public void initialize()
    {
        super.initialize();
        loadingImage = (ImageView) findViewById(R.id.vertical_view_rss_loading);
        contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        
        contentView.setMaxLines(3);
        // select Default
        setTextAlign(0);
        
        
        // The cell starts in the loading state, with the loading image visible and the text
        // invisible, until the caller passes false.
        setIsLoading(true);
        setClickable(true);
        
        setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent sliderOrCurrentMasterItemClicked = new Intent();
                        sliderOrCurrentMasterItemClicked.setAction( "com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked" );          
                        sliderOrCurrentMasterItemClicked.putExtra( "action_type", "web1" );
                        
                        // The video route needs a non-empty source equal to youtube, ignoring
                        // case, and a non-empty guid. For example, source YouTube with an empty
                        // guid falls through to the web1 branch.
                        if (!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid)) {
                            
                            sliderOrCurrentMasterItemClicked.putExtra( "action_type", "video_episode" );
                            sliderOrCurrentMasterItemClicked.putExtra( "line2",  nextScreenTitle);
                            sliderOrCurrentMasterItemClicked.putExtra( "action_url", url );
                            sliderOrCurrentMasterItemClicked.putExtra( "action_guid", guid );
                        } else {
                            // Only the video branch adds action_guid; the web branch sends just
                            // the type, URL and title.
                            sliderOrCurrentMasterItemClicked.putExtra( "action_type", "web1" );
                            sliderOrCurrentMasterItemClicked.putExtra( "action_url", url );
                            sliderOrCurrentMasterItemClicked.putExtra("line2", nextScreenTitle);
                        }

                        // Sent through LocalBroadcastManager, so only receivers registered inside
                        // this app's process get the click.
                        LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( sliderOrCurrentMasterItemClicked );
                    }     
                }
        );
        
    }
 
    public String getNextScreenTitle()
    {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle)
    {
        // Null or empty input falls back to the string resource, so a title set here is never
        // empty. clearBlockData bypasses this and stores an empty string.
        if (TextUtils.isEmpty(nextScreenTitle))
        {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        }
        else
        {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setContentText(String text)
    {
        // Empty text removes the view from layout. setIsLoading(false) makes it VISIBLE again, so
        // whichever of the two calls runs last decides the final visibility.
        if (TextUtils.isEmpty(text))
        {
            contentView.setVisibility(View.GONE);
            contentView.setText("");
        }
        else
        {
            contentView.setText(text);
            contentView.setVisibility(View.VISIBLE);
        }

    }
    
    /**
     * While loading, the text is INVISIBLE and keeps its space. After loading, the loading image
     * is GONE and frees its space.
     */
    public void setIsLoading(boolean isLoading)
    {
        if (isLoading)
        {
            loadingImage.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        }
        else
        {
            contentView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }
    }

    public TextView getContentView()
    {
        return contentView;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }
    
    /**
     * Unlike setContentText, this leaves visibility untouched, so empty text still occupies space.
     */
    public void setText(String text)
    {
        contentView.setText(text);
    }

    public ImageView getLoadingImage()
    {
        return loadingImage;
    }

    public void setTextAlign(int pageMasterTextAlign)
    {
        // Codes map as follows: 1 is left, 2 is horizontally centred, 3 is right, and any other
        // value is left. Every case also centres vertically, so the 0 passed from initialize gives
        // left.
        switch (pageMasterTextAlign)
        {
            case 1:
                contentView.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                contentView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;
            case 3:
                contentView.setGravity(Gravity.RIGHT  | Gravity.CENTER_VERTICAL);
                break;
            default:
                contentView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }
    }

    /**
     * Sets style of the view.
     * @param viewStyle
     */
    public void setContentStyle(int viewStyle)
    {
        /*
         * viewStyle	Text size
         * 1			Medium
         * 2			Small
         * 3			Small
         */
        switch (viewStyle)
        {
            // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX applies them
            // without further scaling. Every value other than 1 ends up with the small size.
            case 1:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.medium_text_size));
                break;
            case 2:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            case 3:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            default:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
        }
    }
    
    @Override
    public void clearBlockData()
    {
        // Fields are reset to empty strings, not to the title default. The text is made INVISIBLE
        // rather than GONE, and the loading image is not shown again here.
        super.clearBlockData();
        contentView.setText("");
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        controller.refreshImageBackground(loadingImage);
        contentView.setVisibility(View.INVISIBLE);
    }    
}

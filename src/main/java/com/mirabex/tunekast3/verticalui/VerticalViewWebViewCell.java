/*
 * A vertical list cell that shows an optional title and an image; its setters store the target
 * URL, destination type, label lines and image details for a click. On click it sends a local
 * broadcast carrying the destination type, URL, line1, next-screen title, image URL and image MD5,
 * after optionally pausing audio. Audio is paused only when setPauseAudio(true) was called and a
 * controller was set through setController, and the paused source is recorded on the block's
 * WebViewBlockData. initialize must run before setTitleText, hideText or clearBlockData, since
 * they use the title view it looks up.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

public class VerticalViewWebViewCell extends VerticalItemView
{

    private TextView titleView = null;
    private ImageView imageView = null;
    private String url = "";
    private boolean pauseAudio = false;
    private String destType = "";
    private String nextScreenTitle = "";
    private String line1 = "";
    private String imgUrl = "";
    private String imgWidth = "";
    private String imgHeight = "";
    private String imgMd5 = "";
    
    /**
     * Set only through setController; while it is null, a click never pauses audio.
     */
    private WebViewBlockController controller;
    
    public VerticalViewWebViewCell(Context context)
    {
        super(context);
    }
    
    public VerticalViewWebViewCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public VerticalViewWebViewCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void initialize()
    {
        super.initialize();
        titleView = (TextView) findViewById(R.id.vertical_view_webview_title);
        imageView = (ImageView) findViewById(R.id.vertical_view_webview_image);
        setClickable(true);
        setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent sliderOrCurrentMasterItemClicked = new Intent();
                        sliderOrCurrentMasterItemClicked.setAction( "com.mirabex.KZENFM.sliderOrCurrentMasterItemClicked" );
                        sliderOrCurrentMasterItemClicked.putExtra("action_type", destType);              
                        sliderOrCurrentMasterItemClicked.putExtra("action_url", url);
                        // At most one source is paused. Radio takes precedence, and the episode is
                        // checked only when the radio is not playing.
                        if (pauseAudio && controller != null)
                        {
                            if (controller.getFactory().getMainActivity().getAudioServiceController().isRadioPlaying())
                            {
                                // The flag on the block data records which source this click
                                // paused. The cast assumes getData().getData() is a
                                // WebViewBlockData.
                                controller.getFactory().getMainActivity().getAudioServiceController().pauseRadio();
                                ((WebViewBlockData) getData().getData()).setRadioWasPaused(true);
                            } 
                            else if (controller.getFactory().getMainActivity().getAudioServiceController().isEpisodePlaying())
                            {
                                controller.getFactory().getMainActivity().getAudioServiceController().pauseEpisode();
                                ((WebViewBlockData) getData().getData()).setEpisodeWasPaused(true);
                            }
                        }
                        sliderOrCurrentMasterItemClicked.putExtra("line1", line1);
                        sliderOrCurrentMasterItemClicked.putExtra("line2", nextScreenTitle);
                        sliderOrCurrentMasterItemClicked.putExtra("img_url", imgUrl);
                        sliderOrCurrentMasterItemClicked.putExtra("img_md5", imgMd5);

                        LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(sliderOrCurrentMasterItemClicked);
                    }
                }
        );
    }
    
    public void setTitleText(String title)
    {
        // A null or empty title removes the view from layout and clears its text. Otherwise the
        // text is set before the view is shown.
        if (TextUtils.isEmpty(title))
        {
            titleView.setVisibility(View.GONE);
            titleView.setText("");
        }
        else
        {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);            
        }
    }
    
    public ImageView getImageView()
    {
        return imageView;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setDestType(String destType) 
    {
        this.destType = destType;
    }
    
    public void setLine1(String line)
    {
        this.line1 = line;
    }
    
    public void setNextScreenTitle(String title)
    {
        // Null or empty input falls back to the web-view default string, so the broadcast's line2
        // is never empty after this setter. clearBlockData stores an empty string directly.
        if (TextUtils.isEmpty(title))
        {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell); 
        }
        else
        {
            this.nextScreenTitle = title; 
        }
        
    }

    public void setImgWidth(String width)
    {
        this.imgWidth = width;
    }
    
    public void setImgHeight(String height)
    {
        this.imgHeight = height;
    }
    
    public void setImgMd5(String md5)
    {
        this.imgMd5 = md5;
    }
    
    public void setImgUrl(String url)
    {
        this.imgUrl = url;
    }
    
    public void setImageSize(int width, int height) {
        // This does nothing before initialize. The cast requires the image view's parent to be a
        // RelativeLayout, otherwise a ClassCastException is thrown. Sizes are in pixels, and
        // reassigning the params makes the view request a new layout.
        if (imageView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
        }
    }
    
    public void setPauseAudio(boolean pauseAudio)
    {
        this.pauseAudio = pauseAudio;
    }
    
    /*
     * (non-Javadoc)
     * @see com.mirabex.tunekast3.verticalui.VerticalItemView#clearBlockData()
     */
    @Override
    public void clearBlockData()
    {
        // Resets every stored string and turns pauseAudio off, so a reused cell does not pause
        // audio on behalf of its previous block. The controller and the image are left unchanged.
        super.clearBlockData();
        titleView.setText("");
        titleView.setVisibility(View.GONE);
        url = "";
        destType = "";
        line1 = "";
        imgUrl = "";
        imgWidth = "";
        imgHeight = "";
        nextScreenTitle = "";
        imgMd5 = "";
        pauseAudio = false;
    }

    /**
     * Hide text
     */
    public void hideText()
    {
        // Hides the title without clearing its text, so a later setTitleText call sets both its
        // text and its visibility again.
        titleView.setVisibility(View.GONE);
    }

    public void setController(WebViewBlockController controller)
    {
        this.controller = controller;
    }
    
}

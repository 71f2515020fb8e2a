/*
 * Holds one page's layout settings as a Serializable bean, mostly raw strings stored through
 * setters. Two values are derived from those strings: the dash-separated layoutStyle becomes an
 * Integer array, and layoutAlign becomes a numeric code. parseProperties computes both at once.
 * getParsedLayoutStyle runs it lazily the first time it is read while layoutStyle is non-empty.
 * getParsedLayoutAlign never triggers parsing, so it reports 0 until one of those paths has run.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class PageMasterItem implements Serializable {

	/**
	 * Fixed stream identifier; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5085096817409845031L;

	private String layoutNxtScrnTitle;

	private String layoutTitle;

	private String layoutTitleImageUrl;

	private String layoutTitleImageMd5;

	private String layoutStyle;

    /**
     * Cache of the parsed style. Null means it has not been parsed yet, while an empty array means
     * parsing ran and found nothing usable, so it is not retried.
     */
    private Integer[] parsedLayoutStyle = null;

	private String layoutContent;

	private String layoutContentType;

	private boolean layoutPauseRadio;

	private int layoutPoll;

    private ArrayList<String> layoutPollUrls = new ArrayList<>();
	
	private ArrayList<String> layoutMoreUrls = new ArrayList<>();

	private boolean layoutShare;
	
	private String layoutAlign;
	
	/**
	 * Stays 0 until parseProperties runs, even if layoutAlign has been set.
	 */
	private int parsedLayoutAlign;

    /**
     * Starts as DISPLAY (1), so text is shown unless a caller sets DO_NOT_DISPLAY.
     */
    private byte layoutDisplayText = LAYOUT_DISPLAY_TEXT_DEFAULT;

	private int layoutPauseDuration;

	private String layoutPollUrl;

	private String layoutMoreUrl;

	private String layoutMoreDest;

	/**
	 * Refers to a constant declared below it, which compiles because both are constant
	 * expressions; the default resolves to 1.
	 */
	public static final byte LAYOUT_DISPLAY_TEXT_DEFAULT = PageMasterItem.LAYOUT_DISPLAY_TEXT_DISPLAY;
    public static final byte LAYOUT_DISPLAY_TEXT_DISPLAY = 1;
    public static final byte LAYOUT_DISPLAY_TEXT_DO_NOT_DISPLAY = 0;

	public String getLayoutNxtScrnTitle() {
		return layoutNxtScrnTitle;
	}

	public void setLayoutNxtScrnTitle(String nxtScrnTitle) {
		this.layoutNxtScrnTitle = nxtScrnTitle;
	}

	public String getLayoutTitle() {
		return layoutTitle;
	}

	public void setLayoutTitle(String title) {
		this.layoutTitle = title;
	}

	public String getLayoutTitleImageUrl() {
		return layoutTitleImageUrl;
	}

	public void setLayoutTitleImageUrl(String titleImageUrl) {
		this.layoutTitleImageUrl = titleImageUrl;
	}

	public String getLayoutTitleImageMd5() {
		return layoutTitleImageMd5;
	}

	public void setLayoutTitleImageMd5(String titleImageMd5) {
		this.layoutTitleImageMd5 = titleImageMd5;
	}

	public String getLayoutStyle() {
		return layoutStyle;
	}

	/**
	 * Does not clear parsedLayoutStyle, so after a first parse a new style string has no effect on
	 * getParsedLayoutStyle until the cache is reset with setParsedLayoutStyle(null).
	 */
	public void setLayoutStyle(String style) {
		this.layoutStyle = style;
	}

	public String getLayoutContent() {
		return layoutContent;
	}

	public void setLayoutContent(String content) {
		this.layoutContent = content;
	}

	public String getLayoutContentType() {
		return layoutContentType;
	}

	public void setLayoutContentType(String contentType) {
		this.layoutContentType = contentType;
	}

	public boolean isLayoutPauseRadio() {
		return layoutPauseRadio;
	}

	public void setLayoutPauseRadio(boolean pauseRadio) {
		this.layoutPauseRadio = pauseRadio;
	}


	public int getLayoutPoll() {
		return layoutPoll;
	}

	public void setLayoutPoll(int poll) {
		this.layoutPoll = poll;
	}

	public ArrayList<String> getLayoutMoreUrls() {
		return layoutMoreUrls;
	}

	public void setLayoutMoreUrls(ArrayList<String> moreUrls) {
		this.layoutMoreUrls = moreUrls;
	}

    public void setLayoutShare(boolean layoutShare) {
        this.layoutShare = layoutShare;
    }

    public boolean isLayoutShare() {
		return layoutShare;
	}
	
	/**
	 * Reads the single layoutMoreUrl field; if it is null, falls back to the first entry of
	 * layoutMoreUrls.
	 */
	public String getAnyLayoutMoreUrl() {
	    String result = layoutMoreUrl;
	    if (result == null && layoutMoreUrls != null && !layoutMoreUrls.isEmpty()) {
	        result = layoutMoreUrls.get(0);
	    }
	    return result;
	}

	public int getLayoutPauseDuration() {
		return layoutPauseDuration;
	}

	public void setLayoutPauseDuration(int pauseDuration) {
		this.layoutPauseDuration = pauseDuration;
	}

	public String getLayoutPollUrl() {
		return layoutPollUrl;
	}

	public void setLayoutPollUrl(String pollUrl) {
		this.layoutPollUrl = pollUrl;
	}
	
	public ArrayList<String> getLayoutPollUrls() {
        return layoutPollUrls;
    }

    public void setLayoutPollUrls(ArrayList<String> pollUrls) {
        this.layoutPollUrls = pollUrls;
    }

    public Integer[] getParsedLayoutStyle() {
        // Parses only when a style string exists and nothing is cached; with an empty layoutStyle
        // this returns null rather than an empty array.
        if (!TextUtils.isEmpty(layoutStyle) && parsedLayoutStyle == null) {
            parseProperties();
        }
        return parsedLayoutStyle;
    }

    /**
     * Replaces the cache directly; passing null makes the next getParsedLayoutStyle parse again.
     */
    public void setParsedLayoutStyle(Integer[] parsedLayoutStyle) {
        this.parsedLayoutStyle = parsedLayoutStyle;
    }

    public String getLayoutMoreDest() {
		return layoutMoreDest;
	}

	public void setLayoutMoreDest(String moreDest) {
		this.layoutMoreDest = moreDest;
	}

	public String getLayoutMoreUrl() {
		return layoutMoreUrl;
	}

	public void setLayoutMoreUrl(String moreUrl) {
		this.layoutMoreUrl = moreUrl;
	}
	
	public String getLayoutAlign() {
        return layoutAlign;
    }

    public void setLayoutAlign(String layoutAlign) {
        this.layoutAlign = layoutAlign;
    }
    
    public int getParsedLayoutAlign() {
        return parsedLayoutAlign;
    }

    public byte getLayoutDisplayText() {
        return layoutDisplayText;
    }

    public void setLayoutDisplayText(byte layoutDisplayText) {
        this.layoutDisplayText = layoutDisplayText;
    }

    /**
     * Fills both derived fields from their strings and does not throw: a style that cannot be
     * parsed leaves an empty array and an error log entry.
     */
    public void parseProperties() {
        if (TextUtils.isEmpty(layoutStyle)) {
            parsedLayoutStyle = new Integer[] {};
            LogFactory.get().e(PageMasterItem.class, "Can`t parse style. layoutStyle are empty");
        } else {
            try {
                // Example: "2-10-3" splits into three tokens and becomes [2, 10, 3]. A token that
                // is not an integer, such as the empty one produced by "1--2" or by a leading
                // dash, makes parseInt throw and lands in the catch.
                String[] styles = layoutStyle.split("-");
                // A zero-length result happens when the string is only dashes, such as "-" or
                // "--", because split drops trailing empty tokens.
                if (styles != null && styles.length > 0) {
                    ArrayList<Integer> intStyles = new ArrayList<Integer>();
                    for (String style : styles) {
                        int value = Integer.parseInt(style);
                        intStyles.add(value);
                    }
                    // Copies the list into a boxed array in the same order as the tokens.
                    parsedLayoutStyle = new Integer[intStyles.size()];
                    for (int i = 0; i < intStyles.size(); i++) {
                        parsedLayoutStyle[i] = intStyles.get(i);
                    }
                } else {
                    parsedLayoutStyle = new Integer[] {};
                    LogFactory.get().e(
                            PageMasterItem.class,
                            "Can`t parse style. LayoutStyle are invalid. style=" + layoutStyle);
                }
            } catch (Exception ex) {
                parsedLayoutStyle = new Integer[] {};
                LogFactory.get().e(
                        PageMasterItem.class,
                        "Can`t parse style. LayoutStyle are invalid. style=" + layoutStyle, ex);
            }
        }
        // parse layout_align: 0 none, 1 left, 2 center, 3 right
        if (TextUtils.isEmpty(layoutAlign)) {
            parsedLayoutAlign = 0;
        } else if ("left".equalsIgnoreCase(layoutAlign)) {
            parsedLayoutAlign = 1;
        } else if ("center".equalsIgnoreCase(layoutAlign)) {
            parsedLayoutAlign = 2;
        } else if ("right".equalsIgnoreCase(layoutAlign)) {
            parsedLayoutAlign = 3;
        } else {
            parsedLayoutAlign = 0;
        }
    }

	@Override
	public String toString() {
		// Lists only some fields; titles, image data, content type, share, align and display-text
		// settings are left out.
		final StringBuilder sb = new StringBuilder("PageMasterItem [layoutStyle=").append(layoutStyle)
				.append(", parsedLayoutStyle=").append(Arrays.toString(parsedLayoutStyle))
				.append(", layoutContent=").append(layoutContent).append(", layoutPoll=")
				.append(layoutPoll).append(", layoutPauseDuration=").append(layoutPauseDuration).append(", layoutPollUrl=")
				

				.append(layoutPollUrl).append(", layoutMoreUrl=").append(layoutMoreUrl)
				

				.append(", layoutMoreDest=").append(layoutMoreDest).append("]");
		return sb.toString();
	}
}

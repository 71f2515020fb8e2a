/*
 * Walks an RSS feed with a namespace-aware pull parser. It starts an RssItem at each item start
 * tag and adds it to the channel at the matching end tag. Plain tags fill title, link, guid,
 * source and image enclosures, while tags in the media namespace add thumbnails and image content,
 * all through addImage. Reading stops at the end of the document, once the channel holds maxItems
 * items, or at the first error.
 */
package com.mirabex.tunekast3.parsers;

import android.util.Xml;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.axhive.logging.LogFactory;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the items of an RSS 2.0 feed: title, link, guid, source and the pictures given as an image
 * enclosure, media:content or media:thumbnail.
 */
public class RssChannelParser {

    /**
     * Namespace URI that marks the media:thumbnail and media:content tags.
     */
    private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

    /**
     * Adds up to maxItems items of the feed to channel. A broken feed keeps the items read before
     * the fault.
     */
    public void parserChannelFromStream(InputStream stream, String url, RssChannel channel, int maxItems) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Without this feature, getNamespace does not return the media URI, and media tags
            // would be read as plain ones.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding makes the parser detect the encoding from the stream.
            parser.setInput(stream, null);

            RssItem item = null;
            int event = parser.getEventType();
            // The limit also counts items already in the channel. For example, a channel that
            // already holds maxItems items gets none added, and a maxItems of 0 reads nothing.
            while (event != XmlPullParser.END_DOCUMENT && channel.getItems().size() < maxItems) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean media = MEDIA_NAMESPACE.equals(parser.getNamespace());
                    if ("item".equals(name)) {
                        // A new item start tag discards any unfinished item, because only a
                        // closing item tag adds an item to the channel.
                        item = new RssItem();
                    } else if (item != null && !media) {
                        if ("title".equals(name)) {
                            // nextText leaves the parser on the closing tag, so the parser.next
                            // call at the bottom of the loop steps past it.
                            item.setTitle(parser.nextText().trim());
                        } else if ("link".equals(name)) {
                            item.setLink(parser.nextText().trim());
                        } else if ("guid".equals(name)) {
                            item.setGuid(parser.nextText().trim());
                        } else if ("source".equals(name)) {
                            item.setSource(parser.nextText().trim());
                        } else if ("enclosure".equals(name)) {
                            String type = parser.getAttributeValue(null, "type");
                            // An enclosure with no type is taken as an image; one typed, for
                            // example, audio/mpeg is skipped.
                            if (type == null || type.startsWith("image")) {
                                addImage(item, parser);
                            }
                        }
                    } else if (item != null) {
                        // Media tags are read only inside an item, and a thumbnail needs no type
                        // check.
                        if ("thumbnail".equals(name)) {
                            addImage(item, parser);
                        } else if ("content".equals(name)) {
                            String medium = parser.getAttributeValue(null, "medium");
                            String type = parser.getAttributeValue(null, "type");
                            // Content counts as an image if its medium is "image" or its type
                            // starts with image, as image/jpeg does.
                            if ("image".equals(medium) || (type != null && type.startsWith("image"))) {
                                addImage(item, parser);
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    channel.getItems().add(item);
                    // Clearing item stops tags between items from writing into an item already in
                    // the channel.
                    item = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // The error is logged with the feed url and not rethrown, so callers only see a
            // shorter list.
            LogFactory.get().e(RssChannelParser.class, "Fail to parse rss from " + url, e);
        }
    }

    /**
     * The url, width and height attributes of the current tag; a size that is absent or not a
     * number is 0.
     */
    private void addImage(RssItem item, XmlPullParser parser) {
        // An image needs a non-empty url; without one, the tag adds nothing.
        String imageUrl = parser.getAttributeValue(null, "url");
        if (imageUrl != null && imageUrl.length() > 0) {
            item.getImages().add(new RssItem.ImageInfo(imageUrl, size(parser.getAttributeValue(null, "width")),
                    size(parser.getAttributeValue(null, "height"))));
        }
    }

    /**
     * Turns an attribute such as width="640" into 640, trimming surrounding spaces first.
     */
    private int size(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            // A value such as "auto" or "50%" gives 0.
            return 0;
        }
    }
}

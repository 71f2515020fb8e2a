/*
 * Fetches an RSS feed over HTTP and turns its channel items into a Ticker, keeping at most the
 * number of headlines given as the parameter. RssChannelParser reads the stream, which is then
 * closed. The channel's items are copied into a new Ticker that is marked loaded. If the stream
 * cannot be opened, the result is null.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data given is the URL of the ticker's RSS feed, which is fetched here. The parameter is the
 * number of headlines to keep.
 */
public class TickerParser implements ParserWithParams<Ticker> {

    @Override
    public Ticker parse(String url) {
        return parseWithParams(url, Integer.MAX_VALUE);
    }

    @Override
    public Ticker parseWithParams(String url, Object params) {
        // A parameter that is not an Integer, such as null, falls back to Integer.MAX_VALUE, the
        // same limit parse uses.
        int maxItems = params instanceof Integer ? (Integer) params : Integer.MAX_VALUE;
        Ticker ticker = null;
        InputStream stream = MirabexHttpUtils.getUrlStream(url);
        if (stream != null) {
            RssChannel channel = new RssChannel();
            new RssChannelParser().parserChannelFromStream(stream, url, channel, maxItems);
            try {
                stream.close();
            } catch (IOException e) {
                // A failed close is only logged; the items already read still make the ticker.
                LogFactory.get().e(TickerParser.class, "fail to close " + url, e);
            }
            ticker = new Ticker();
            ticker.getItems().addAll(channel.getItems());
            ticker.setLoadComplete(true);
        } else {
            LogFactory.get().e(TickerParser.class, "Ticker: stream is null, url=" + url);
        }
        return ticker;
    }
}

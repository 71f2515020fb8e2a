/*
 * Turns a search list answer into a YoutubeChannel. Each entry with a video id becomes an Episode
 * carrying that id and the snippet's title and description, marked loaded, in list order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.YoutubeChannel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a YouTube Data API search list: items[].id.videoId and items[].snippet.title/description.
 * Entries without a video id (channels, playlists) are skipped.
 */
public class YoutubeChannelParser extends SimpleJsonParserSerializer<YoutubeChannel> {

    @Override
    protected YoutubeChannel newModel() {
        return new YoutubeChannel();
    }

    @Override
    protected void doDeserialize(YoutubeChannel channel, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                // An entry that is not an object, or has no "id" object, gives an empty video id,
                // so the check below skips it.
                JSONObject id = object != null ? object.optJSONObject("id") : null;
                String videoId = id != null ? id.optString("videoId", "") : "";
                if (videoId.length() > 0) {
                    // object is non-null here, because a non-empty video id can only have come
                    // from it.
                    JSONObject snippet = object.optJSONObject("snippet");
                    Episode video = new Episode();
                    video.setId(videoId);
                    // A missing snippet leaves the title and description empty rather than
                    // dropping the video.
                    video.setEpisodeTitle(snippet != null ? snippet.optString("title", "") : "");
                    video.setEpisodeDescription(snippet != null ? snippet.optString("description", "") : "");
                    video.setLoadComplete(true);
                    channel.getVideos().add(video);
                }
            }
        }
    }
}

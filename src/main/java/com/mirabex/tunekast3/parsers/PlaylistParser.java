/*
 * Converts a playlist page between its JSON form and a Playlist model, using the base serializer's
 * template: parse and deserialize call newModel and doDeserialize, and serialize calls
 * doSerialize. Both public entry points pass their result through the injected testing helper
 * before returning it. Page and ad fields map to flat keys. The items array is folded into cells
 * of up to three entries on read and flattened back into one array on write.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistParser extends SimpleJsonParserSerializer<Playlist> {
    /**
     * Must be injected, as ParserFactory does, before serialize or deserialize is called, because
     * both dereference it on every call.
     */
    @Inject
    private TestingHelper testingHelper;

    @Override
    protected Playlist newModel() {
        return new Playlist();
    }

    @Override
    public JSONObject serialize(Playlist model, JSONObject preparedData) {
        // The base result is null for a null model or a JSON write error. It goes to the helper
        // together with the model, and whatever the helper returns is what callers receive.
        return testingHelper.prepareTestData(2075, super.serialize(model, preparedData), model);
    }

    @Override
    public Playlist deserialize(JSONObject json, Playlist preparedModel) {
        // Reads are wrapped the same way: the helper receives the deserialized playlist and the
        // source JSON.
        return testingHelper.prepareTestData(2076, super.deserialize(json, preparedModel), json);
    }

    @Override
    protected void doDeserialize(Playlist playlist, JSONObject jsonObject) {
        playlist.setPageName(jsonObject.optString("page_name", ""));
        playlist.setPageTitle(jsonObject.optString("page_title", ""));
        // Both ad groups use the shared prefix scheme, so the list group reads ad_list_site_id,
        // ad_list_width and so on, and missing keys become empty strings.
        deserializeAdProperties(playlist.getAdImageProperties(), "ad_interstitial_image_", jsonObject);
        deserializeAdProperties(playlist.getAdListProperties(), "ad_list_", jsonObject);
        // Paging data is kept on the cells container, not on the playlist itself, and doSerialize
        // writes it back from the same place.
        playlist.getCells().setNextItemsUrl(jsonObject.optString("nxt_lst_url", ""));
        playlist.getCells().setEol(jsonObject.optString("eol", ""));

        // The internal_ keys mirror what doSerialize writes from the playlist's URL, station name
        // and title, so a saved copy restores them.
        playlist.setUrl(jsonObject.optString("internal_url", ""));
        playlist.setStationName(jsonObject.optString("internal_stationName", ""));
        playlist.setTitle(jsonObject.optString("internal_title", ""));

        JSONArray jsonArray = jsonObject.optJSONArray("items");
        if (jsonArray != null) {
            // Items are grouped into cells of three
            PlaylistCell playlistCell = null;
            // Trace for seven items: indices 0 to 2 fill the first cell, which is added when index
            // 2 completes it. Indices 3 to 5 fill the second cell, and index 6 starts a third cell
            // holding only a first item. Cases 1 and 2 write into the cell that case 0 created, so
            // the loop depends on ascending index order.
            for (int i = 0; i < jsonArray.length(); i++) {
                switch (i % 3) {
                    case 0:
                        playlistCell = new PlaylistCell();
                        // optJSONObject gives null for an entry that is not an object, and
                        // getPlaylistItem then returns null, so the slot stays empty rather than
                        // being skipped.
                        playlistCell.setFirstPlaylistItem(getPlaylistItem(jsonArray.optJSONObject(i)));
                        break;
                    case 1:
                        playlistCell.setSecondPlaylistItem(getPlaylistItem(jsonArray.optJSONObject(i)));
                        break;
                    case 2:
                        playlistCell.setThirdPlaylistItem(getPlaylistItem(jsonArray.optJSONObject(i)));
                        playlist.addPlaylistItem(playlistCell);
                        // Cleared so that the check after the loop only sees a cell that was
                        // started but not filled.
                        playlistCell = null;
                        break;
                }
            }
            // Adds the trailing partial cell when the count is not a multiple of three; for seven
            // items this is the cell with one entry.
            if (playlistCell != null) {
                playlist.addPlaylistItem(playlistCell);
            }
        }

        // Set here as well as in the base parse, so a model built through deserialize alone is
        // also marked complete.
        playlist.setLoadComplete(true);
    }

    @Override
    protected void doSerialize(JSONObject jsonObject, Playlist playlist) throws JSONException {
        jsonObject.put("page_name", playlist.getPageName());
        jsonObject.put("page_title", playlist.getPageTitle());
        serializeAdProperties(playlist.getAdImageProperties(), "ad_interstitial_image_", jsonObject);
        serializeAdProperties(playlist.getAdListProperties(), "ad_list_", jsonObject);
        jsonObject.put("eol", playlist.getCells().getEol());
        jsonObject.put("nxt_lst_url", playlist.getCells().getNextItemsUrl());


        jsonObject.put("internal_url", playlist.getUrl());
        jsonObject.put("internal_stationName", playlist.getStationName());
        jsonObject.put("internal_title", playlist.getTitle());

        JSONArray jsonArray = new JSONArray();
        // Cells are flattened back in order, so seven items read earlier are written as one array
        // of seven. Empty slots are dropped, so an empty slot in the middle shifts later items
        // into different cells on the next read.
        for (PlaylistCell item : playlist.getCells().getItems()) {
            playlistItemToJson(jsonArray, item);
        }
        jsonObject.put("items", jsonArray);
    }

    /**
     * Returns null for a null object. Otherwise every missing key becomes an empty string.
     */
    private PlaylistItem getPlaylistItem(JSONObject object) {

        PlaylistItem playlistItem = null;
        if (object != null) {
            playlistItem = new PlaylistItem();
            playlistItem.setPlaylistId(object.optString("playlist_id", ""));
            playlistItem.setSongId(object.optString("song_id", ""));
            playlistItem.setLine1(object.optString("line1", ""));
            playlistItem.setLine3(object.optString("line3", ""));
            playlistItem.setLine2(object.optString("line2", ""));
            playlistItem.setCoverArt(object.optString("cover_art", ""));
            playlistItem.setNextScreenUrl(object.optString("nxt_scrn_url", ""));
            playlistItem.setViewType(object.optString("view_type", ""));
            playlistItem.setLine4(object.optString("line4", ""));
            playlistItem.setLine5(object.optString("line5", ""));
        }

        return playlistItem;
    }

    /**
     * Writes the first, second and third slots in that order and skips any empty slot.
     */
    private void playlistItemToJson(JSONArray array, PlaylistCell cell) throws JSONException {
        PlaylistItem item = cell.getFirstPlaylistItem();
        if (item != null) {
            JSONObject obj = playlistItemToJson(item);
            if (obj != null) {
                array.put(obj);
            }
        }
        item = cell.getSecondPlaylistItem();
        if (item != null) {
            JSONObject obj = playlistItemToJson(item);
            if (obj != null) {
                array.put(obj);
            }
        }
        item = cell.getThirdPlaylistItem();
        if (item != null) {
            JSONObject obj = playlistItemToJson(item);
            if (obj != null) {
                array.put(obj);
            }
        }
    }

    /**
     * Returns null only for a null item. Otherwise every field is put, and org.json's put drops a
     * key whose value is null.
     */
    private JSONObject playlistItemToJson(PlaylistItem playlistItem) throws JSONException {
        JSONObject object = null;
        if (playlistItem != null) {
            object = new JSONObject();
            object.put("playlist_id", playlistItem.getPlaylistId());
            object.put("song_id", playlistItem.getSongId());
            object.put("line1", playlistItem.getLine1());
            object.put("line2", playlistItem.getLine2());
            object.put("line3", playlistItem.getLine3());
            object.put("line4", playlistItem.getLine4());
            object.put("line5", playlistItem.getLine5());
            object.put("cover_art", playlistItem.getCoverArt());
            object.put("nxt_scrn_url", playlistItem.getNextScreenUrl());
            object.put("view_type", playlistItem.getViewType());
        }
        return object;
    }
}

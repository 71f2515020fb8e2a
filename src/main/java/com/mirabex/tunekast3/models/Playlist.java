/*
 * Models a playlist page whose items are packed three to a row in PlaylistCell objects, alongside
 * page metadata, ad settings and an analytics event. Most methods treat the rows as one flat
 * sequence, where flat index i lives in cell i / 3 at slot i % 3. addCells uses that view to
 * append another loaded page, filling the last row's gaps before opening new rows. calculateTotal
 * and removeLastCellItem count or trim items slot by slot. getJsonData extends the inherited JSON
 * text with this object's url, station name and title.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist extends BaseModel {

    private static final long serialVersionUID = -4363023394449947818L;

    /**
     * Two independent ad settings objects, one per placement, created up front so their getters
     * never return null.
     */
    private AdProperties adImageProperties = new AdProperties();
    private AdProperties adListProperties = new AdProperties();

    private AnalyticsEventSupport analyticsEvent = new AnalyticsEventSupport();

    /**
     * Rows of up to three items; the container is created eagerly and only its contents are
     * replaced, never the field itself.
     */
    private IterationLoadingItems<PlaylistCell> cells = new IterationLoadingItems<>();

    private String url;

    private String stationName;
    
    private String title;

    private String pageTitle;
    
    private String pageName;

    @Override
    public String getJsonData(Context context) {
        JSONObject json = null;
        // Re-parses the stored JSON on each call and adds internal_* keys. A null field removes
        // that key instead of storing it. If parsing fails, the catch logs the error and the raw
        // jsonData is returned unchanged.
        try {
            json = new JSONObject(jsonData);
            json.put("internal_url", url);
            json.put("internal_stationName", stationName);
            json.put("internal_title", title);
        } catch (JSONException e) {
            LogFactory.get().e(Playlist.class, "fail to get json", e);
        }
        return json != null ? json.toString() : jsonData;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
    
    public AdProperties getAdImageProperties() {
        return adImageProperties;
    }

    public AdProperties getAdListProperties() {
        return adListProperties;
    }


    public IterationLoadingItems<PlaylistCell> getCells() {
        return cells;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public List<PlaylistCell> getPlaylistCells() {
        return cells.getItems();
    }

    public AnalyticsEventSupport getAnalyticsEvent() {
        return analyticsEvent;
    }

    /**
     * remove the last filled item of the last cell, or the cell itself if only its first item is left
     */
    public void removeLastCellItem() {
        if (getPlaylistCells().size() > 0) {
            PlaylistCell cell = getPlaylistCells().get(getPlaylistCells().size() - 1);
            // Slots are cleared from the third backwards, so a row keeps its items packed from the
            // front.
            if (cell.getThirdPlaylistItem() != null) {
                cell.setThirdPlaylistItem(null);
            } else if (cell.getSecondPlaylistItem() != null) {
                cell.setSecondPlaylistItem(null);
            } else {
                getPlaylistCells().remove(getPlaylistCells().size() - 1);
            }
        }
    }

    /**
     * return the playlist item at the given flat index (three items per cell) or null
     */
    public PlaylistItem getPlayListItemAtIndex(int index) {
        int line = index / 3;
        int pos = index % 3;
        PlaylistItem result = null;
        if (line < cells.size()) {
            PlaylistCell cell = cells.get(line);
            switch (pos) {
                case 0:
                    result = cell.getFirstPlaylistItem();
                    break;
                case 1:
                    result = cell.getSecondPlaylistItem();
                    break;
                case 2:
                    result = cell.getThirdPlaylistItem();
                    break;
            }
        }
        return result;
    }

    /**
     * Holds this playlist's monitor while merging; the input playlist is read without taking its
     * lock.
     */
    public synchronized void addCells(Playlist playlist) {
        if (playlist != null && playlist.getPlaylistCells() != null
                && playlist.getPlaylistCells().size() > 0) {
            // When this playlist already has rows, incoming items are repacked so the last row's
            // empty slots are filled first.
            if (cells.size() > 0) {
                int inputPlayListItemIndex = 0;
                PlaylistItem nextItem = playlist.getPlayListItemAtIndex(inputPlayListItemIndex);
                // Copying stops at the first flat index the input reports as null, so items after
                // an empty slot in the input are not copied.
                while (nextItem != null) {
                    PlaylistCell lastLine = cells.get(cells.size() - 1);
                    // If the last row is full, a new empty row is added and the same item is
                    // retried on the next pass. The index only advances once the item is placed,
                    // so a fresh cell must accept it for the loop to move on.
                    if (lastLine.putItemInFirstEmptyCellIfItPossible(nextItem)) {
                        inputPlayListItemIndex++;
                        nextItem = playlist.getPlayListItemAtIndex(inputPlayListItemIndex);
                    } else {
                        cells.getItems().add(new PlaylistCell());
                    }
                }
            } else {
                // With no rows yet, the input's cells are appended as they are, and partly filled
                // rows are not repacked.
                cells.getItems().addAll(playlist.getPlaylistCells());
            }
        }
    }

    /**
     * Counts filled slots across all rows; for example, a row with its first and third items set
     * adds 2.
     */
    public int calculateTotal() {
        int total = 0;
        for (PlaylistCell cell : cells.getItems()) {
            if (cell.getFirstPlaylistItem() != null) {
                total++;
            }
            if (cell.getSecondPlaylistItem() != null) {
                total++;
            }
            if (cell.getThirdPlaylistItem() != null) {
                total++;
            }
        }

        return total;
    }

    public void setPlaylistCells(ArrayList<PlaylistCell> playlistCells) {
        cells.setItems(playlistCells);
    }

    /**
     * Appends a whole row rather than a single item; a null row is skipped.
     */
    public void addPlaylistItem(PlaylistCell playlistCell) {
        if (playlistCell != null) {
            cells.getItems().add(playlistCell);
        }
    }

    public void clearPlaylist() {
        cells.getItems().clear();
    }

    public PlaylistCell getPlaylistCell(int index) {
        // A negative or out-of-range index gives null instead of throwing.
        return (index >= 0) && (index < cells.size()) ? cells.get(index) : null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Playlist{");
        sb.append("url='").append(url).append('\'');
        sb.append(", stationName='").append(stationName).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", pageTitle='").append(pageTitle).append('\'');
        sb.append(", adImageProperties=").append(adImageProperties);
        sb.append(", adListProperties=").append(adListProperties);
        sb.append(", analyticsEvent=").append(analyticsEvent);
        sb.append(", cells=").append(cells);
        sb.append(", pageName='").append(pageName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

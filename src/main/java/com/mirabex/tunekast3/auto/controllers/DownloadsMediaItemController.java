/*
 * Supplies the Android Auto browse entry for downloaded podcast episodes, backed by the injected
 * podcast downloader. The root entry with id "downloads" appears only while the downloader reports
 * at least one download. Browsing that id lists every download as a playable item whose id is
 * "downloads_" followed by the download id. Other parent ids fall through to the base class, which
 * detaches the result without sending anything. The injected fields are filled only at the end of
 * the constructor.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class DownloadsMediaItemController extends MediaItemController {
    /**
     * Root media id of this menu. Episode ids append "_" and the download id, so the prefix test
     * in isMatch accepts both forms.
     */
    public static final String DOWNLOADS = "downloads";
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    private String menuItemTitle;
    private String menuItemIconUrl;
    private String menuItemIconName;
    private String menuItemIconMd5;
    private boolean hasPodcasts = false;
    private Bitmap downloadsIcon;
    @Inject
    private PodcastDownloader podcastDownloader;

    public DownloadsMediaItemController(UiController player, int version, String menuTitle, String menuIconUrl, String menuIconName, String menuIconMd5) {
        super(player, version);
        this.menuItemTitle = menuTitle;
        this.menuItemIconUrl = menuIconUrl;
        this.menuItemIconName = menuIconName;
        this.menuItemIconMd5 = menuIconMd5;

        // Fills the @Inject fields, which stay null until this line runs. asAuto casts the player,
        // so the player passed in must be an AutoUiController or this throws ClassCastException.
        RoboGuice.injectMembers(asAuto().getContext(), this);
    }

    @Override
    public boolean hasSubMenu(String mediaId) {
        // Case-insensitive exact match, so "Downloads" also counts as browsable. Child ids such as
        // "downloads_12" do not.
        return !TextUtils.isEmpty(mediaId) && mediaId.equalsIgnoreCase(DOWNLOADS);
    }

    @Override
    public boolean isMatch(String mediaId) {
        // Case-sensitive prefix test that accepts both "downloads" and "downloads_12".
        return !TextUtils.isEmpty(mediaId) && mediaId.startsWith(DOWNLOADS);
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        return super.getScreenDisplayInfo(mediaId);
    }

    @Override
    public DisplayInfo getMenuDisplayItem() {
        DisplayInfo displayInfo = null;
        // This gives null while there are no downloaded episodes, so callers must cope with no
        // Downloads entry.
        hasPodcasts = !podcastDownloader.getDownloads().isEmpty();
        if (hasPodcasts) {
            displayInfo = new DisplayInfo(DOWNLOADS);
            displayInfo.setTitle(menuItemTitle);
            displayInfo.setIconBitmap(downloadsIcon);
        } else {
            displayInfo = null;
        }
        return displayInfo;
    }

    private DisplayInfo createMenuDisplayInfoForEpisode(DownloadItem downloadItem) {
        DisplayInfo result = new DisplayInfo(DOWNLOADS + "_" + downloadItem.getId());
        result.setTitle(downloadItem.getEpisode().getEpisodeTitle());
        result.setSubTitle(downloadItem.getPodcastName());
        result.setIconUrl(downloadItem.getPodcastImgUrl());
        return result;
    }


    private DownloadItem findEpisodeByMediaId(String mediaId) {
        if (!TextUtils.isEmpty(mediaId) && mediaId.startsWith(DOWNLOADS) && mediaId.length() > DOWNLOADS.length()) {
            // The +1 skips the "_" separator. For example, "downloads_12" gives substring(10),
            // which is "12".
            String id = mediaId.substring(DOWNLOADS.length() + 1);
            return podcastDownloader.findItemInDownloads(id);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Only the root "downloads" id is answered here, and the result is sent before returning.
        if (!TextUtils.isEmpty(parentId) && parentId.equalsIgnoreCase(DOWNLOADS)) {
            result.sendResult(listDownloads());
        } else {
            super.getChildrenFor(parentId, result);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<MediaBrowserCompat.MediaItem> listDownloads() {
        ArrayList<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        // add downloaded items
        for (DownloadItem item : podcastDownloader.getDownloads()) {
            DisplayInfo info = createMenuDisplayInfoForEpisode(item);
            MediaDescriptionCompat descriptionCompat = info.toMediaDescription();
            // Each download becomes a leaf flagged FLAG_PLAYABLE, never browsable. The list
            // follows the order of getDownloads, and with no downloads an empty list is sent.
            MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(descriptionCompat, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            result.add(mediaItem);
        }
        return result;
    }

    public PodcastDownloader getPodcastDownloader() {
        return podcastDownloader;
    }
}

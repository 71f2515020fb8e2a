/*
 * Fills playlist-style cells with podcast episode data and fetches podcast cells for polling.
 * setupCell prefers the generic cell fields, falls back to the episode fields of the
 * PodcastCellItem, and loads an image only when an image URL results. getAdditionalParameters
 * packs the episode ids and the polling model's pre-roll audio and video settings into a Bundle
 * for the cell. load fetches a PodcastCellMaster, which the polling controller then holds as its
 * model.
 */
package com.mirabex.tunekast3.verticalui;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

public class PodcastBlock extends CommonCellBlock {

    /**
     * parserFactory is used here only to serialize the pre-roll video data into the bundle.
     */
    @Inject
    private ParserFactory parserFactory;

    @Override
    protected void setupCell(String imgInternalName, VerticalViewPlaylistCell view, CommonCellItem commonCellItem, int cellWidth, int cellHeight, int lineStyle) {
        // The cast requires every item this block shows to be a PodcastCellItem.
        PodcastCellItem podcastCellItem = ((PodcastCellItem) commonCellItem);
        // Non-empty cell text wins; when the cell text is empty, the episode title is shown
        // instead.
        String title = TextUtils.isEmpty(commonCellItem.getCellText()) ?
                podcastCellItem.getEpisodeTitle() :
                commonCellItem.getCellText();
        String url = TextUtils.isEmpty(commonCellItem.getCellAtnUrl()) ?
                podcastCellItem.getEpisodeNextScreemUrl() :
                commonCellItem.getCellAtnUrl();
        String dstType = commonCellItem.getCellAtnDest();
        String subTitle = TextUtils.isEmpty(commonCellItem.getCellText()) ?
                podcastCellItem.getEpisodeTitle() :
                commonCellItem.getCellText();
        // The page's next-screen title wins, and the episode title is used only when the page
        // leaves it empty.
        String nextScreenTitle = TextUtils.isEmpty(page.getLayoutNxtScrnTitle()) ?
                podcastCellItem.getEpisodeTitle() :
                page.getLayoutNxtScrnTitle();
        // The image URL and its hash are chosen by the same test on the cell image, so a cell
        // image is always paired with the cell hash and an episode image with the episode hash.
        String imgUrl = TextUtils.isEmpty(commonCellItem.getCellImg()) ?
                podcastCellItem.getEpisodeImageUrl() :
                podcastCellItem.getCellImg();

        String imgMd5 = TextUtils.isEmpty(commonCellItem.getCellImg()) ?
                podcastCellItem.getEpisodeImageMd5() :
                podcastCellItem.getCellImgMd5();

        view.setTitleText(title);
        view.setUrl(url);
        view.setDestType(dstType);
        view.setNextScreenTitle(nextScreenTitle);
        view.setImgUrl(imgUrl);
        view.setImgMd5(imgMd5);
        view.setAdditionalIntentParameters(getAdditionalParameters(commonCellItem));

        // The background refresh runs even when no image URL results, and in that case no load
        // follows.
        controller.refreshImageBackground(view.getImageView());

        if (!TextUtils.isEmpty(imgUrl)) {
            AtlasCache atlas = controller.getAtlasForViewStyle(lineStyle);
            controller.loadImage(imgInternalName, imgUrl, imgMd5, view.getImageView(), atlas, cellWidth, cellHeight, false);
        }

        view.setPadding(
                controller.getCalculations().getVerticalUiViewPaddingWidth(),
                controller.getCalculations().getVerticalUiViewPaddingHeight(),
                0, 0);
    }

    @Override
    protected Bundle getAdditionalParameters(CommonCellItem commonCellItem) {
        PodcastCellItem podcastCellItem = ((PodcastCellItem) commonCellItem);
        Bundle bundle = new Bundle();
        bundle.putString("item_id", podcastCellItem.getEpisodeId());
        bundle.putString("podcast_id", podcastCellItem.getEpisodePodcastId());
        bundle.putString("LINE_ADDITONAL_NAME", podcastCellItem.getEpisodeSubtitle());
        // Pre-roll settings come from the current polling model and are all skipped while no model
        // has loaded. Video parameters are added as JSON only when the master yields pre-roll
        // video data.
        PodcastCellMaster podcastCellMaster = ((PodcastCellMaster) pollingController.getModel());
        if (podcastCellMaster != null) {
            AdInterstitialData bundleObj = podcastCellMaster.extractPreRollVideoData();
            if (bundleObj != null) {
                String json = ((AdInterstitialDataParser) parserFactory.getParser(AdInterstitialData.class)).serialize(bundleObj, null).toString();
                bundle.putString("EXTRA_PODCAST_PRE_ROLL_VIDEO_PARAMS", json);
            }
            bundle.putString("EXTRA_PODCAST_PRE_ROLL_AUDIO_URL", podcastCellMaster.getAdPreRollAudioUrl());
            bundle.putInt("EXTRA_PODCAST_PRE_ROLL_STATE", podcastCellMaster.getPreRollAudioVideo());
            bundle.putInt("EXTRA_PODCAST_PRE_ROLL_VIDEO_INTERVAL", podcastCellMaster.getPreRollAudioVideoRestartTimeout());
        }
        return bundle;
    }

    @Override
    public void load(String url, int caseOfLoading, DataCallback<CommonCellMaster> callback) {
        // The podcast request's callbacks are forwarded unchanged, so the polling model becomes a
        // PodcastCellMaster, which getAdditionalParameters later casts back.
        mirabexHttpUtils.getPodcastCells(url, controller.getHandler(), new DataCallback<PodcastCellMaster>() {
            @Override
            public void onTimeout(SocketTimeoutException ex) {
                callback.onTimeout(ex);
            }

            @Override
            public void onReady(PodcastCellMaster result) {
                callback.onReady(result);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        });
    }

}

package com.mirabex.tunekast3.models;

import java.util.ArrayList;

/**
 * The videos of a YouTube channel, each as an episode whose id is the video id.
 */
public class YoutubeChannel extends BaseModel {

    private static final long serialVersionUID = 5728816639094017714L;

    private ArrayList<Episode> videos = new ArrayList<Episode>();

    public ArrayList<Episode> getVideos() {
        return videos;
    }
}

/*
 * Extends the common cell with seven episode strings: the ids of the episode and of its podcast, a
 * title, a subtitle, an image URL and MD5, and a next screen URL. These are only stored and
 * returned here. Nothing in this class chooses between them and the inherited cell fields.
 * toString appends the episode id, podcast id and title to the common cell's text.
 */
package com.mirabex.tunekast3.models;

/**
 * A page-block cell that shows a podcast episode: the common cell fields plus the episode's own
 * data, used where the cell fields are empty.
 */
public class PodcastCellItem extends CommonCellItem {

	private static final long serialVersionUID = 3344270658720152129L;

	private String episodeId;
	private String episodePodcastId;
	private String episodeTitle;
	private String episodeSubtitle;
	private String episodeImageUrl;
	private String episodeImageMd5;
	/**
	 * Spelled episodeNextScreemUrl in the field and in both accessors, so callers must use that
	 * exact name.
	 */
	private String episodeNextScreemUrl;

	public String getEpisodeId() {
		return episodeId;
	}

	public void setEpisodeId(String episodeId) {
		this.episodeId = episodeId;
	}

	public String getEpisodePodcastId() {
		return episodePodcastId;
	}

	public void setEpisodePodcastId(String episodePodcastId) {
		this.episodePodcastId = episodePodcastId;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

	public String getEpisodeSubtitle() {
		return episodeSubtitle;
	}

	public void setEpisodeSubtitle(String episodeSubtitle) {
		this.episodeSubtitle = episodeSubtitle;
	}

	public String getEpisodeImageUrl() {
		return episodeImageUrl;
	}

	public void setEpisodeImageUrl(String episodeImageUrl) {
		this.episodeImageUrl = episodeImageUrl;
	}

	public String getEpisodeImageMd5() {
		return episodeImageMd5;
	}

	public void setEpisodeImageMd5(String episodeImageMd5) {
		this.episodeImageMd5 = episodeImageMd5;
	}

	public String getEpisodeNextScreemUrl() {
		return episodeNextScreemUrl;
	}

	public void setEpisodeNextScreemUrl(String episodeNextScreemUrl) {
		this.episodeNextScreemUrl = episodeNextScreemUrl;
	}
	@Override
	public String toString() {
		// Builds on super.toString, so the common cell fields print first and the episode part
		// follows in brackets.
		return super.toString() + " episode [Id=" + episodeId + ", podcastId=" + episodePodcastId +
				", title=" + episodeTitle + "]";
	}
}

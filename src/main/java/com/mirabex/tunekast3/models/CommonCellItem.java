package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * Serializable data for one list cell. Equality and hashing cover all nine fields.
 */
public class CommonCellItem implements Serializable {
	/**
	 * Changing this stops previously serialized items from being read back.
	 */
	private static final long serialVersionUID = 7861609996334103657L;
	private String cellId;
	private String cellImg;
	private String cellImgMd5;
	private String cellText;
	private String cellTitle;
	private String cellSubtitle;
	private String cellAtnUrl;
	private String audioUrl;
	private String cellAtnDest;
	
	public String getCellId() {
		return cellId;
	}
	public void setCellId(String cellId) {
		this.cellId = cellId;
	}
	public String getCellImg() {
		return cellImg;
	}
	public void setCellImg(String cellImg) {
		this.cellImg = cellImg;
	}
	public String getCellImgMd5() {
		return cellImgMd5;
	}
	public void setCellImgMd5(String cellImgMd5) {
		this.cellImgMd5 = cellImgMd5;
	}
	public String getCellText() {
		return cellText;
	}
	public void setCellText(String cellText) {
		this.cellText = cellText;
	}
	public String getCellAtnUrl() {
		return cellAtnUrl;
	}
	public void setCellAtnUrl(String cellAtnUrl) {
		this.cellAtnUrl = cellAtnUrl;
	}
	public String getAudioUrl() {
		return audioUrl;
	}
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	public String getCellAtnDest() {
		return cellAtnDest;
	}
	public void setCellAtnDest(String cellAtnDest) {
		this.cellAtnDest = cellAtnDest;
	}
	public String getCellTitle() {
		return cellTitle;
	}
	public void setCellTitle(String cellTitle) {
		this.cellTitle = cellTitle;
	}
	public String getCellSubtitle() {
		return cellSubtitle;
	}
	public void setCellSubtitle(String cellSubtitle) {
		this.cellSubtitle = cellSubtitle;
	}
	

	
	@Override
	public String toString() {
		return "VerticalUiCellItem [Id=" + cellId +
				", Img=" + cellImg +
				", ImgMd5=" + cellImgMd5 +
				", Text=" + cellText +
				", title=" + cellTitle +
				", subtitle=" + cellSubtitle +
				", AtnUrl=" + cellAtnUrl +
				", audioUrl=" + audioUrl +
				", AtnDest=" + cellAtnDest + "]";
	}
	
	/**
	 * Every field of both objects must be non-null. A null field throws NullPointerException
	 * instead of comparing as unequal.
	 */
	@Override
	public boolean equals(Object in) {
		if (this == in) return true;
        if (in == null || getClass() != in.getClass()) return false;

		CommonCellItem that = (CommonCellItem) in;

        return cellId.equals(that.cellId) &&
                cellImg.equals(that.cellImg) &&
                cellImgMd5.equals(that.cellImgMd5) &&
                cellText.equals(that.cellText) &&
                cellTitle.equals(that.cellTitle) &&
                cellSubtitle.equals(that.cellSubtitle) &&
                cellAtnUrl.equals(that.cellAtnUrl) &&
                audioUrl.equals(that.audioUrl) &&
                cellAtnDest.equals(that.cellAtnDest);

	}
	/**
	 * Hashes the same nine fields that equals compares, so equal items always hash alike. Null
	 * fields throw here just as they do in equals.
	 */
	@Override
	public int hashCode() {
		int res = cellId.hashCode();

        res = 31 * res + cellImg.hashCode();

        res = 31 * res + cellImgMd5.hashCode();
        res = 31 * res + cellText.hashCode();
        res = 31 * res + cellTitle.hashCode();
        res = 31 * res + cellSubtitle.hashCode();
        res = 31 * res + cellAtnUrl.hashCode();
        res = 31 * res + audioUrl.hashCode();
        res = 31 * res + cellAtnDest.hashCode();

        return res;
	}
}

/*
 * Serializable value holder for one list cell, made entirely of nullable strings: the cell's id,
 * text, image references, action target and audio link. equals and hashCode both cover all nine
 * fields through null-safe helpers, so two cells with the same contents match as duplicates in
 * hash sets and maps.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class CommonCellItem implements Serializable {
	/**
	 * Keeping this value fixed lets Java deserialization accept compatible field changes. Changing
	 * it makes instances serialized earlier fail to load with InvalidClassException.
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
		// The label reads VerticalUiCellItem, not the class name, so log searches must use that
		// text.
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
	 * Fields may be null. A null field equals only a null field.
	 */
	@Override
	public boolean equals(Object in) {
		if (this == in) return true;
        // Comparing getClass, rather than using instanceof, means a subclass instance never equals
        // a CommonCellItem, which keeps equals symmetric.
        if (in == null || getClass() != in.getClass()) return false;

		CommonCellItem that = (CommonCellItem) in;

        return eq(cellId, that.cellId) &&
                eq(cellImg, that.cellImg) &&
                eq(cellImgMd5, that.cellImgMd5) &&
                eq(cellText, that.cellText) &&
                eq(cellTitle, that.cellTitle) &&
                eq(cellSubtitle, that.cellSubtitle) &&
                eq(cellAtnUrl, that.cellAtnUrl) &&
                eq(audioUrl, that.audioUrl) &&
                eq(cellAtnDest, that.cellAtnDest);

	}
	/**
	 * Hashes the same nine fields that equals compares, so equal items always hash alike. Null
	 * fields hash as 0.
	 */
	@Override
	public int hashCode() {
		// Each step multiplies by 31 with silent int overflow. With only cellId set, the result is
		// h(cellId) * 31^8, wrapped to 32 bits.
		int res = h(cellId);

        res = 31 * res + h(cellImg);

        res = 31 * res + h(cellImgMd5);
        res = 31 * res + h(cellText);
        res = 31 * res + h(cellTitle);
        res = 31 * res + h(cellSubtitle);
        res = 31 * res + h(cellAtnUrl);
        res = 31 * res + h(audioUrl);
        res = 31 * res + h(cellAtnDest);

        return res;
	}

	/**
	 * Null-safe string comparison, with the same result as Objects.equals.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Gives 0 for null, so a null field adds nothing at its step and only shifts through the later
	 * multiplications.
	 */
	private static int h(String s) {
		return s == null ? 0 : s.hashCode();
	}
}

/*
 * Holds one RSS headline as mutable text fields plus a list of ImageInfo pictures, and gives it
 * value equality. equals compares the four text fields through the static equal helper, which
 * treats two nulls as equal, and then compares the picture lists. hashCode uses only title, link
 * and guid, which keeps equal items on equal hashes. ImageInfo has its own equality by URL alone,
 * and the list comparison in equals relies on it.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One RSS headline: title, link, guid, source and its pictures.
 */
public class RssItem implements Serializable {

    private static final long serialVersionUID = -4466027135710264408L;

    private String title;
    private String link;
    private String guid;
    private String source;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
    /**
     * Starts empty rather than null, so equals and toString read it without a null check; the
     * getter returns this live list, and callers add pictures through it.
     */
    private List<ImageInfo> images = new ArrayList<ImageInfo>();

    public List<ImageInfo> getImages() {
        return images;
    }

    /**
     * A picture of the headline, with its size when the feed gives one (0 otherwise). RSS gives no
     * MD5, so md5 stays empty.
     */
    public static class ImageInfo implements Serializable {

        private static final long serialVersionUID = 3861577284023118094L;

        public String url;
        public String md5 = "";
        public int width;
        public int height;

        public ImageInfo(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            // Only url decides equality: two pictures with the same url but different width,
            // height or md5 are equal, and so are two with a null url.
            return o instanceof ImageInfo && equal(url, ((ImageInfo) o).url);
        }

        @Override
        public int hashCode() {
            // Hashes the same single field equals uses, so pictures that are equal always share a
            // hash.
            return url != null ? url.hashCode() : 0;
        }
    }

    /**
     * Null-safe comparison: equal(null, null) is true, equal(null, "x") is false, and otherwise
     * the result is a.equals(b).
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RssItem)) return false;
        RssItem that = (RssItem) o;
        // images.equals compares the lists element by element in order using ImageInfo.equals, so
        // the same pictures in another order make two items unequal.
        return equal(title, that.title) && equal(link, that.link) && equal(guid, that.guid)
                && equal(source, that.source) && images.equals(that.images);
    }

    @Override
    public int hashCode() {
        // source and images are left out of the hash; equal items still agree on title, link and
        // guid, so the hash stays consistent with equals, while items that differ only in source
        // or pictures get the same hash.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (guid != null ? guid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the number of pictures, not their URLs.
        return "RssItem{title='" + title + "', link='" + link + "', guid='" + guid + "', source='" + source + "', images=" + images.size() + '}';
    }
}

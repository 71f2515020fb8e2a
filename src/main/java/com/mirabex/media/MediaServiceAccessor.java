package com.mirabex.media;

/**
 * Named only by an unused field of MirabexHttpUtils; the app reaches the media service through
 * {@link MediaServiceFacade}.
 */
public class MediaServiceAccessor {
}

package com.mirabex.tunekast3.utils.ads;

import com.google.inject.Singleton;

/**
 * Takes the banner requests of the vertical list's ad cells (and of the screens' banners) and
 * issues each one on its own handler's thread, whatever thread asked for it.
 */
@Singleton
public class AdMarvelRequestController {

    public void addRequest(AdMarvelBannerRequest request) {
        request.getHandler().post(request);
    }
}

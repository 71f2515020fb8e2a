/*
 * Takes only country_code from a geo-IP response into a GeoIpInfo. If the response has no
 * country_code, the field is an empty string.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.GeoIpInfo;

import org.json.JSONObject;

/**
 * The key of the public geo-IP services.
 */
public class GeoIpInfoParser extends SimpleJsonParserSerializer<GeoIpInfo> {

    @Override
    protected GeoIpInfo newModel() {
        return new GeoIpInfo();
    }

    @Override
    protected void doDeserialize(GeoIpInfo info, JSONObject jsonObject) {
        info.setCountryCode(jsonObject.optString("country_code", ""));
    }
}

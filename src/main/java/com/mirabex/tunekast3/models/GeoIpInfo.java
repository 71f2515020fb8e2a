package com.mirabex.tunekast3.models;

/**
 * Where the device's IP address is, as a geo-IP service reports it.
 */
public class GeoIpInfo extends BaseModel {

    private static final long serialVersionUID = -2955061330718471227L;

    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    @Override
    public String toString() {
        return "GeoIpInfo{countryCode='" + countryCode + "'}";
    }
}

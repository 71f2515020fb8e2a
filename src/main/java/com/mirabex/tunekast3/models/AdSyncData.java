package com.mirabex.tunekast3.models;

/**
 * The ad-sync answer; nothing in it is read, so it keeps only the JSON text.
 */
public class AdSyncData extends BaseModel {

    private static final long serialVersionUID = 7740362018849263055L;
}

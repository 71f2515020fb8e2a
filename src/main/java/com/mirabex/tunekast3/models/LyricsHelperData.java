package com.mirabex.tunekast3.models;

/**
 * Locally kept lyrics search data; nothing in it is read, so it keeps only the JSON text.
 */
public class LyricsHelperData extends BaseModel {

    private static final long serialVersionUID = -3892166103471728802L;
}

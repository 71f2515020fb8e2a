package com.mirabex.tunekast3.models;

/**
 * The station's answer to a text message; nothing in it is read, so it keeps only the JSON text.
 */
public class TextStation extends BaseModel {

    private static final long serialVersionUID = 4093817726300145172L;
}

package com.mirabex.tunekast3.models;

/**
 * The start-up master of the station service; nothing in it is read, so it keeps only the JSON text.
 */
public class InitMaster extends BaseModel {

    private static final long serialVersionUID = -5318240961547203314L;
}

package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.InitMaster;

/**
 * Keeps the JSON text of a InitMaster; no field of it is read.
 */
public class InitMasterParser extends SimpleJsonParserSerializer<InitMaster> {

    @Override
    protected InitMaster newModel() {
        return new InitMaster();
    }
}

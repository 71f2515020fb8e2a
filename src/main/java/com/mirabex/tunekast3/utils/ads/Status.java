/*
 * Turns an AdStatusListener status code into a readable name for log lines.
 */
package com.mirabex.tunekast3.utils.ads;

/**
 * Names of the statuses an AdStatusListener receives, for the logs.
 */
public class Status {

    public static String print(int status) {
        switch (status) {
            case 1:
                return "RECEIVED";
            case 2:
                return "FAIL_TO_RECEIVE";
            case 4:
                return "FAIL_TO_DISPLAY";
            case 5:
                return "DISPLAYED";
            case 6:
                return "CLOSED";
            default:
                // A code without a name keeps its number, so 3 prints UNKNOWN(3).
                return "UNKNOWN(" + status + ")";
        }
    }
}

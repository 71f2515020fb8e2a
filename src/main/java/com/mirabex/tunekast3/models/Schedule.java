/*
 * Holds the schedule as an ordered list of ScheduleItem entries, each a pair of free text lines
 * with no further structure; the list starts empty and the getter hands out the live list, so
 * entries are added through it.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The station's program schedule: one entry a show, with two text lines (show, time).
 */
public class Schedule extends BaseModel {

    private static final long serialVersionUID = 1463620591745205568L;

    private ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();

    public ArrayList<ScheduleItem> getItems() {
        return items;
    }

    public static class ScheduleItem implements Serializable {

        private static final long serialVersionUID = -2960342587725917601L;

        /**
         * Both lines stay null until their setter runs.
         */
        private String line1;
        private String line2;

        public String getLine1() {
            return line1;
        }

        public void setLine1(String line1) {
            this.line1 = line1;
        }

        public String getLine2() {
            return line2;
        }

        public void setLine2(String line2) {
            this.line2 = line2;
        }
    }
}

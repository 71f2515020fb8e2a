/*
 * Builds a Schedule from the "items" array of a JSON object: each entry that is an object becomes
 * one ScheduleItem holding its line1 and line2 texts, in array order.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Schedule;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleParser extends SimpleJsonParserSerializer<Schedule> {

    @Override
    protected Schedule newModel() {
        return new Schedule();
    }

    @Override
    protected void doDeserialize(Schedule schedule, JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("items");
        // Without an "items" array the schedule keeps no items.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (object != null) {
                    Schedule.ScheduleItem item = new Schedule.ScheduleItem();
                    item.setLine1(object.optString("line1", ""));
                    item.setLine2(object.optString("line2", ""));
                    schedule.getItems().add(item);
                }
            }
        }
    }
}

/*
 * Loads the schedule at extra nxt_scrn_url and lists its items, line1 as each row's title and
 * line2 as its description, under the title from extra nxt_scrn_title. ListScreenActivity still
 * delivers taps, but onItemClick ignores them.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;

import com.mirabex.tunekast3.models.Schedule;
import com.axhive.utils.RunnableWithParams;

/**
 * The station's program schedule (extras nxt_scrn_url, nxt_scrn_title): one show a row with its
 * time.
 */
public class ScheduleActivity extends ListScreenActivity<Schedule.ScheduleItem> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("nxt_scrn_title"));

        mirabexHttpUtils.getSchedule(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, createCallback(new RunnableWithParams<Schedule>() {
            @Override
            public void run() {
                // The loaded list is shown as is, in the order getItems() returns it.
                showItems(getParam().getItems(), true);
            }
        }));
    }

    @Override
    protected String getItemTitle(Schedule.ScheduleItem item) {
        return item.getLine1();
    }

    @Override
    protected String getItemDescription(Schedule.ScheduleItem item) {
        return item.getLine2();
    }

    @Override
    protected void onItemClick(Schedule.ScheduleItem item) {
        // A show has nothing further to open.
    }
}

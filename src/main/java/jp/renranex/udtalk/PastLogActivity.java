/*
 * Lets the user pick a day on a calendar and passes it to the shared UtteranceActivity instance
 * through actionSendMail, actionShare or actionSendMailToServer. Each button handler turns the
 * calendar selection into a noon-of-day Date through dateFromCalender. The action is skipped when
 * that returns null. The shared instance must exist when a button is tapped, since requireNonNull
 * throws otherwise.
 */
package jp.renranex.udtalk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class PastLogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_log);

        ActionBar actionBar = Objects.requireNonNull(getActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClickSendMailButton(View v) {
        Date date = this.dateFromCalender();
        if (date != null) {
            Objects.requireNonNull(UtteranceActivity.sharedInstance()).actionSendMail(date, this);
        }
    }

    public void onClickShareButton(View v) {
        Date date = this.dateFromCalender();
        if (date != null) {
            Objects.requireNonNull(UtteranceActivity.sharedInstance()).actionShare(date, this);
        }
    }

    public void onClickSendMailToSercerButton(View v) {
        Date date = this.dateFromCalender();
        if (date != null) {
            Objects.requireNonNull(UtteranceActivity.sharedInstance()).actionSendMailToServer(date, this);
        }
    }

    // Noon of the day selected in the calendar
    @SuppressLint("SimpleDateFormat")
    Date dateFromCalender() {
        CalendarView calendarView = this.findViewById(R.id.calendarView);
        Date date = new Date(calendarView.getDate());
        // Formatting to yyyy/MM/dd and parsing back drops the time of day, which gives local
        // midnight of the selected day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = df.format(date);
        try {
            date = df.parse(dateString);
            // Adding 12 hours, which is 43,200,000 ms, moves midnight to noon. For example, a day
            // parsed as 00:00 becomes 12:00 of the same day.
            date = new Date(date.getTime() + 12 * 3600 * 1000);
            return date;
        } catch (Exception e) {

        }
        // Reached only when parsing fails, which every button handler treats as no selection.
        return null;
    }
}

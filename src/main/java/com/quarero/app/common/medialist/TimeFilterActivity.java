/*
 * Lets the user pick a start and an end date-time on wheel pickers and returns them as epoch
 * millis. The caller passes a "times" list of epoch-millis strings, each becoming a day-wheel row;
 * hour and minute wheels hold fixed 0–23 and 0–59 rows, and earlier "start"/"end" extras preselect
 * the wheels. Any wheel change rebuilds startTimeText or endTimeText, and clickFilter parses those
 * strings back and returns them as "start" and "end" extras with RESULT_OK.
 */
package com.quarero.app.common.medialist;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.mkd.R;

import app.helper.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimeFilterActivity extends BaseActivity {
    private WheelPicker dayStartPicker;
    private WheelPicker hourStartPicker;
    private WheelPicker minStartPicker;
    private WheelPicker dayEndPicker;
    private WheelPicker hourEndPicker;
    private WheelPicker minEndPicker;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat startFormat;
    private SimpleDateFormat endFormat;

    /**
     * Raw epoch-millis strings from the intent, sorted in place by loadIntent.
     */
    List<String> times = null;

    private View startPanel;
    private View endPanel;
    private TextView startLabel;
    private TextView endLabel;

    private String startTimeText;
    private String endTimeText;

    /**
     * Day-wheel row holding epoch millis and a padded label. Equality compares only labels, so
     * restoreSelection finds a saved time's row with indexOf even when its millis differ from the
     * listed value, as long as both format to the same text.
     */
    class TimeItem {
        long timeMillis;
        String label;

        public TimeItem(long timeMillis) {
            this.timeMillis = timeMillis;
            // Reuses the activity's one scratch Date; the label is built at once, so later reuse
            // of tempDate leaves it unchanged.
            tempDate.setTime(timeMillis);
            // The two-space padding matches the "  %02d  " padding of the hour and minute rows.
            this.label = "  " + timeFormat.format(tempDate) + "  ";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj instanceof TimeItem) {
                return this.label.equals(((TimeItem) obj).label);
            }

            return false;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Scratch Date shared by every TimeItem constructor call; as an instance field it is ready
     * before any TimeItem is built.
     */
    private Date tempDate = new Date();

    /**
     * Fills all six wheels, then restores or resets the selection. A null intent or missing
     * "times" returns early and leaves the wheels without data.
     */
    private void loadIntent(Intent intent) {
        if (intent == null) return;

        times = intent.getStringArrayListExtra("times");
        if (times == null) {
            Log.d("TimeFilterActivity", "times is null");
            return;
        }

        List<TimeItem> timeItems = new ArrayList<>();
        if (times.size() > 0) {
            // Sorts as strings; for epoch-millis values with the same digit count this equals
            // chronological order, so the last row is the latest day.
            Collections.sort(times);
            Date d = new Date();
            for (String time : times) {
                // A non-numeric entry makes Long.parseLong throw NumberFormatException, which is
                // not caught here.
                timeItems.add(new TimeItem(Long.parseLong(time)));
            }
        } else {
            // With an empty list the day wheel still gets one row, for the current time, so the
            // pickers are never empty.
            timeItems.add(new TimeItem(System.currentTimeMillis()));
        }

        dayStartPicker.setData(timeItems);
        dayEndPicker.setData(timeItems);

        List<String> hours = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
            // Row index equals the value, e.g. row 7 reads "  07  "; updateStartLabel and
            // updateEndLabel rely on this by using positions as hours and minutes.
            hours.add(String.format(String.format("  %02d  ", i)));
        }
        List<String> mins = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            mins.add(String.format(String.format("  %02d  ", i)));
        }
        hourStartPicker.setData(hours);
        hourEndPicker.setData(hours);
        minStartPicker.setData(mins);
        minEndPicker.setData(mins);

        // -1 stands for an absent extra; only when both are absent does restoreSelection fall back
        // to the defaults.
        restoreSelection(intent.getLongExtra("start", -1), intent.getLongExtra("end", -1));
    }

    /**
     * Day rows are found by label; hour and minute rows are selected by position since position
     * equals value, e.g. a start at 14:05 selects hour row 14 and minute row 5.
     */
    private void restoreSelection(long startTime, long endTime) {
        if (startTime == -1 && endTime == -1) {
            resetSelection();
            return;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        TimeItem sItem = new TimeItem(startTime);
        int startDayIndex = dayStartPicker.getData().indexOf(sItem);
        int startHour = c.get(Calendar.HOUR_OF_DAY);
        int startMinute = c.get(Calendar.MINUTE);
        dayStartPicker.setSelectedItemPosition(startDayIndex, false);
        hourStartPicker.setSelectedItemPosition(startHour, false);
        minStartPicker.setSelectedItemPosition(startMinute, false);

        c.setTimeInMillis(endTime);
        TimeItem eItem = new TimeItem(endTime);
        int endDayIndex = dayEndPicker.getData().indexOf(eItem);
        int endHour = c.get(Calendar.HOUR_OF_DAY);
        int endMinute = c.get(Calendar.MINUTE);
        dayEndPicker.setSelectedItemPosition(endDayIndex, false);
        hourEndPicker.setSelectedItemPosition(endHour, false);
        minEndPicker.setSelectedItemPosition(endMinute, false);

        updateStartLabel();
        updateEndLabel();
    }

    /**
     * Returns without data, so the caller keeps its previous range.
     */
    public void clickBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Works from the label strings, not the wheels, so it depends on the last updateStartLabel and
     * updateEndLabel calls. Any exception from parsing is only printed, and the activity stays
     * open with no result.
     */
    public void clickFilter(View view) {
        try {
            long startTime = startFormat.parse(startTimeText).getTime();
            long endTime = endFormat.parse(endTimeText).getTime();
            // Equal start and end pass; only a start strictly after the end shows the note.
            if (startTime > endTime) {
                ToastUtil.showToastRes(R.string.start_lt_end_note);
                return;
            }

            Intent data = new Intent();
            data.putExtra("start", startTime).putExtra("end", endTime);
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default range is the whole latest listed day, 00:00 to 23:59, e.g. days [d1, d2, d3] put
     * both day wheels on d3.
     */
    private void resetSelection() {
        hourStartPicker.setSelectedItemPosition(0, false);
        minStartPicker.setSelectedItemPosition(0, false);
        hourEndPicker.setSelectedItemPosition(23, false);
        minEndPicker.setSelectedItemPosition(59, false);

        List<TimeItem> days = dayStartPicker.getData();
        if (days.size() > 0) {
            dayStartPicker.setSelectedItemPosition(days.size() - 1, false);
        }

        days = dayEndPicker.getData();
        if (days.size() > 0) {
            dayEndPicker.setSelectedItemPosition(days.size() - 1, false);
        }

        updateStartLabel();
        updateEndLabel();
    }

    public void clickReset(View view) {
        resetSelection();
    }

    /**
     * Toggles the start panel and flips its arrow drawable to match the new visibility.
     */
    public void clickStart(View v) {
        if (startPanel.getVisibility() == View.VISIBLE) {
            startPanel.setVisibility(View.GONE);
            startLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_down, 0);
        } else {
            startPanel.setVisibility(View.VISIBLE);
            startLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_up, 0);
        }
    }

    public void clickEnd(View v) {
        if (endPanel.getVisibility() == View.VISIBLE) {
            endPanel.setVisibility(View.GONE);
            endLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_down, 0);
        } else {
            endPanel.setVisibility(View.VISIBLE);
            endLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_up, 0);
        }
    }

    /**
     * Takes the selected day row's millis and overwrites only hour and minute with the wheel
     * positions, so its date, seconds and millis carry over, e.g. a row at 09:41:30 with wheels 8
     * and 15 becomes 08:15:30 on that date before formatting with startFormat.
     */
    private void updateStartLabel() {
        int dayIndex = dayStartPicker.getCurrentItemPosition();
        TimeItem day = (TimeItem) dayStartPicker.getData().get(dayIndex);
        int hourIndex = hourStartPicker.getCurrentItemPosition();

        int minuteIndex = minStartPicker.getCurrentItemPosition();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day.timeMillis);
        c.set(Calendar.HOUR_OF_DAY, hourIndex);
        c.set(Calendar.MINUTE, minuteIndex);

        Date date = c.getTime();
        startTimeText = startFormat.format(date);
        String label = getString(R.string.filter_start) + "  " + startTimeText;
        startLabel.setText(label);
    }

    /**
     * Same as updateStartLabel for the end wheels, formatting with endFormat into endTimeText.
     */
    private void updateEndLabel() {
        int dayIndex = dayEndPicker.getCurrentItemPosition();
        TimeItem day = (TimeItem) dayEndPicker.getData().get(dayIndex);
        int hourIndex = hourEndPicker.getCurrentItemPosition();

        int minuteIndex = minEndPicker.getCurrentItemPosition();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day.timeMillis);
        c.set(Calendar.HOUR_OF_DAY, hourIndex);
        c.set(Calendar.MINUTE, minuteIndex);

        Date date = c.getTime();
        endTimeText = endFormat.format(date);
        String label = getString(R.string.filter_end) + "  " + endTimeText;
        endLabel.setText(label);
    }

    /**
     * Formats must exist before loadIntent, since TimeItem and the label updates use them, and the
     * pickers must be found before it sets their data. Listeners are attached afterwards;
     * loadIntent refreshes the labels itself when "times" is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_filter);

        timeFormat = new SimpleDateFormat(getString(R.string.filter_time_format));
        startFormat = new SimpleDateFormat(getString(R.string.filter_start_time_format));
        endFormat = new SimpleDateFormat(getString(R.string.filter_end_time_format));

        startPanel = (View) findViewById(R.id.start_panel);
        endPanel = (View) findViewById(R.id.end_panel);
        startLabel = (TextView) findViewById(R.id.time_label_start);
        endLabel = findViewById(R.id.time_label_end);

        dayStartPicker = findViewById(R.id.day_start);
        hourStartPicker = findViewById(R.id.hour_start);
        minStartPicker = findViewById(R.id.min_start);
        // Hour and minute wheels wrap around (23 back to 0); the day wheel does not.
        hourStartPicker.setCyclic(true);
        minStartPicker.setCyclic(true);

        dayEndPicker = findViewById(R.id.day_end);
        hourEndPicker = findViewById(R.id.hour_end);
        minEndPicker = findViewById(R.id.min_end);
        hourEndPicker.setCyclic(true);
        minEndPicker.setCyclic(true);

        loadIntent(getIntent());

        // Any of the three start wheels recomputes the start label; endListener does the
        // same for the end wheels.
        WheelPicker.OnItemSelectedListener startListener = new WheelPicker.OnItemSelectedListener() {

            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                updateStartLabel();
            }
        };

        WheelPicker.OnItemSelectedListener endListener = new WheelPicker.OnItemSelectedListener() {

            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                updateEndLabel();
            }
        };

        dayStartPicker.setOnItemSelectedListener(startListener);
        hourStartPicker.setOnItemSelectedListener(startListener);
        minStartPicker.setOnItemSelectedListener(startListener);

        dayEndPicker.setOnItemSelectedListener(endListener);
        hourEndPicker.setOnItemSelectedListener(endListener);
        minEndPicker.setOnItemSelectedListener(endListener);
    }

}

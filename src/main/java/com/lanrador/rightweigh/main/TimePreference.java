/*
 * Keeps a time of day as a preference stored as a long of epoch milliseconds, with 0 meaning
 * unset. onSetInitialValue loads persistvalue, and onBindDialogView seeds the picker from it.
 * onDialogClosed stores a new value only on a positive result that the change listener accepts.
 * Only the hour and minute of the stored value are read back.
 */
package com.lanrador.rightweigh.main;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Stores a time of day, chosen with a TimePicker, as epoch milliseconds: today at the chosen hour
 * and minute. The summary shows the stored time; it is empty until a time is chosen.
 */
public class TimePreference extends DialogPreference {
    /**
     * Created anew by each onCreateDialogView, then read when the dialog is bound and when it
     * closes.
     */
    TimePicker timePicker;
    long persistvalue;

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar calendar = Calendar.getInstance();
        // With no stored time, the picker starts at the current hour and minute.
        if (persistvalue != 0) {
            calendar.setTimeInMillis(persistvalue);
        }
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The default value is ignored, so with nothing persisted the preference starts unset at
        // 0.
        persistvalue = restoreValue ? getPersistedLong(0) : 0;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // The calendar starts at now, so the stored value carries today's date. Seconds and
            // milliseconds are zeroed, so choosing 7:30 stores exactly 07:30:00.000 today.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (callChangeListener(calendar.getTimeInMillis())) {
                persistvalue = calendar.getTimeInMillis();
                persistLong(persistvalue);
                // Makes the preference redraw, so the new summary is shown.
                notifyChanged();
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        // Null while unset; otherwise formatted in the device's 12- or 24-hour style.
        return persistvalue == 0 ? null : DateFormat.getTimeFormat(getContext()).format(persistvalue);
    }
}

/*
 * Robolectric tests that drive SettingsActivity through its preference fragment the way a user
 * would: tapping list rows, pressing dialog buttons and going back. They then check preference
 * summaries and enabled states, values stored in the default shared preferences, started intents,
 * the activity result and scheduled alarms. setUp prepares StandInHost, starts the service, builds
 * the activity and fetches the fragment. The helpers preference, tap and confirm all depend on
 * that fragment and application. Two tests then build SplitScreenActivity and check that the saved
 * interval and the reminder time come out as alarms on the AlarmManager shadow.
 */
package com.lanrador.rightweigh.main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.lanrador.rightweigh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import standin.StandInHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each test gets fresh values from setUp, and every helper below reads these fields.
     */
    private Application app;
    private SettingsActivity screen;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = StandInHost.phoneReady();
        StandInHost.startService();
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StandInHost.run(100);
        // The fragment is looked up by its container id, and the cast throws ClassCastException if
        // anything other than a PreferenceFragment sits there.
        fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Turns a string resource id into its key text and looks the preference up by that key;
     * findPreference gives null when no preference has the key.
     */
    private Preference preference(int key) {
        return fragment.findPreference(app.getString(key));
    }

    /** Taps the preference's row, as a user does. */
    private void tap(int key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Each adapter position is checked by object identity against the preference, and every
        // matching row is clicked; if none matches, nothing is clicked but StandInHost still runs.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItem(position) == preference(key)) {
                // A freshly built row view is passed, with the position used as both the position
                // and the id.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            }
        }
        StandInHost.run(100);
    }

    /**
     * Depth-first search that returns the first view, the starting view included, that is an
     * instance of type, or null if there is none; it is used to reach the dialog's TimePicker.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.run(100);
    }

    @Test
    public void settingsScreenShowsThePreferencesAndReturns105() {
        // Starting state: the units summary is lb, the reminder time is disabled and the save
        // interval is enabled.
        assertEquals("lb", preference(R.string.pref_units_key).getSummary());
        assertFalse(preference(R.string.pref_noti_key).isEnabled());
        assertTrue(preference(R.string.pref_save_key).isEnabled());
        assertEquals("(555)010\u20140100", preference(R.string.contact_us_key).getSummary());

        tap(R.string.pref_units_key);
        assertEquals("kg", preference(R.string.pref_units_key).getSummary());
        // true is the fallback, so this passes only if false was actually written under the units
        // key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_units_key), true));

        tap(R.string.contact_us_key);
        // getNextStartedActivity takes intents off a queue, so the two calls check the dial intent
        // and then the help-page intent, in the order they were started.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100100", dial.getDataString());
        tap(R.string.help_page_key);
        assertEquals("http://www.support-a.example/how-to-calibrate/", shadowOf(screen).getNextStartedActivity().getDataString());

        // Going back must finish with result code 105 and a NewName extra of None.
        screen.onBackPressed();
        assertEquals(105, shadowOf(screen).getResultCode());
        assertEquals("None", shadowOf(screen).getResultIntent().getStringExtra("NewName"));
    }

    @Test
    public void turningSavingOffGreysTheIntervalAndItsWordsSetTheSavingAlarm() {
        // Two taps on the saving switch first disable the interval preference and then enable it
        // again.
        tap(R.string.pref_saving_key);
        assertFalse(preference(R.string.pref_save_key).isEnabled());
        tap(R.string.pref_saving_key);
        assertTrue(preference(R.string.pref_save_key).isEnabled());

        tap(R.string.pref_save_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText number = dialog.findViewById(R.id.time_edit);
        // The interval dialog opens with 15 in its number field.
        assertEquals("15", number.getText().toString());
        // A unit picked and then cancelled is not kept.
        dialog.findViewById(R.id.hour_button).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandInHost.run(100);
        // The dialog is reopened and confirmed unchanged, so the unit is still minutes.
        tap(R.string.pref_save_key);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Every 15 minutes", preference(R.string.pref_save_key).getSummary());

        tap(R.string.pref_save_key);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        number = dialog.findViewById(R.id.time_edit);
        // Hours is picked before the number is set to 1, and the summary uses the singular hour.
        dialog.findViewById(R.id.hour_button).performClick();
        number.setText("1");
        confirm(dialog);
        assertEquals("Every 1 hour", preference(R.string.pref_save_key).getSummary());

        tap(R.string.pref_save_key);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.time_edit)).setText("2");
        // The hours unit kept from the previous confirm applies, so entering 2 stores the string 2
        // hours.
        confirm(dialog);
        assertEquals("2 hours", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_save_key), null));

        // Demo mode is switched on and a scale is saved before SplitScreenActivity is built, and
        // that activity is what schedules the saving alarm.
        tap(R.string.pref_demo_key);
        ScaleJobsTest.saveScale(app, "FF:FF:FF:FF:FF:F0", "Truck", "Test Scale");
        Robolectric.buildActivity(SplitScreenActivity.class).setup();
        StandInHost.run(300);
        ShadowAlarmManager.ScheduledAlarm saving = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 2 hours is 2 × 3600 × 1000 = 7,200,000 ms, which matches the stored interval.
        assertEquals(2 * 3600 * 1000, saving.getIntervalMs());
    }

    @Test
    public void aReminderTimeSetHereIsTheTimeOfTheDailyAlarm() {
        tap(R.string.pref_remind_key);
        assertTrue(preference(R.string.pref_noti_key).isEnabled());
        tap(R.string.pref_noti_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The TimePicker is found by type anywhere under the dialog's decor view.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        confirm(dialog);
        // The reminder is stored as epoch milliseconds, and 0 is returned if the key is absent.
        long chosen = PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.pref_noti_key), 0);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(chosen);
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        String summary = preference(R.string.pref_noti_key).getSummary().toString();
        // Only the start and end of the summary are checked; on failure the summary itself is
        // printed as the message.
        assertTrue(summary, summary.startsWith("7:30") && summary.endsWith("AM"));

        Robolectric.buildActivity(SplitScreenActivity.class).setup();
        StandInHost.run(300);
        boolean scheduled = false;
        // Every scheduled alarm is scanned, and a single one with exactly the stored trigger time
        // and a daily interval is enough to pass.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            scheduled |= alarm.getTriggerAtMs() == chosen && alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY;
        }
        assertTrue(scheduled);
    }
}

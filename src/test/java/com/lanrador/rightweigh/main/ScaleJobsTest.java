/*
 * Robolectric end-to-end tests of SplitScreenActivity and the screens it opens: adding scales
 * through NewScaleActivity, live axle weights and totals, limits and notifications, reconnecting,
 * editing in EditScaleActivity, deleting, the saving alarm, sharing, and the daily reminder. Each
 * test starts from StandInHost.phoneReady and startService and builds StandInScale objects that
 * the scan lists and the app connects to. Tests let time pass with StandInHost.run and wait on
 * conditions with runUntil. The helpers read card views by position, send raw touches to the card
 * list, and replay an activity result by pausing, restarting and resuming the controller, so that
 * onActivityResult falls between restart and resume. saveScale and text are shared with
 * PastDataActivityTest.
 */
package com.lanrador.rightweigh.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.data.ScaleContract;
import com.lanrador.rightweigh.wireless.BluetoothLeService;
import com.lanrador.rightweigh.wireless.NewScaleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;
import standin.StandInScale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScaleJobsTest {

    /**
     * The addresses differ only in their last byte, and scale() builds each device name from the
     * characters at index 15 onward, which are 01, 02 and 03.
     */
    static final String TRUCK = "00:11:22:33:44:01";
    static final String TRAILER = "00:11:22:33:44:02";
    static final String TRAILER_2 = "00:11:22:33:44:03";

    private Application app;
    /**
     * Kept so that tests can drive the main screen's lifecycle after it has started.
     */
    private ActivityController<SplitScreenActivity> controller;
    private SplitScreenActivity main;

    @Before
    public void setUp() {
        app = StandInHost.phoneReady();
        StandInHost.startService();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String total() {
        return text(main.findViewById(R.id.totalView));
    }

    private RecyclerView cards() {
        return main.findViewById(R.id.recycleview_main);
    }

    private View card(int position) {
        return cards().getChildAt(position);
    }

    /**
     * The weight views are found by the name axle_weight plus the axle number, since each axle has
     * its own id.
     */
    private String axle(int position, int axle) {
        return text(card(position).findViewById(main.getResources().getIdentifier("axle_weight" + axle, "id", main.getPackageName())));
    }

    /**
     * Writes a Boolean or Long preference with the matching setter; any other value must be a
     * String.
     */
    private void setPref(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(app.getString(key), (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(app.getString(key), (Long) value);
        } else {
            editor.putString(app.getString(key), (String) value);
        }
        // commit writes synchronously, so a screen built right after this reads the new value.
        editor.commit();
    }

    private void startMain() {
        // setup takes the activity through create, start and resume and makes it visible, and the
        // host then runs for 300 before checks.
        controller = Robolectric.buildActivity(SplitScreenActivity.class).setup();
        main = controller.get();
        StandInHost.run(300);
    }

    /**
     * Names the scale RWLS- plus the address's last two characters, sets the given axle name codes
     * on axles 0 onward, and turns it on so that a scan can find it.
     */
    static StandInScale scale(String address, String name, int... axleNames) {
        StandInScale scale = new StandInScale(address, "RWLS-" + address.substring(15), name);
        for (int axle = 0; axle < axleNames.length; axle++) {
            scale.setAxleName(axle, axleNames[axle]);
        }
        scale.turnOn();
        return scale;
    }

    /**
     * Stores a scale row with reconnect set to Yes and zero limits, which the main screen picks up
     * on start.
     */
    static void saveScale(Context context, String address, String type, String name) {
        ContentValues values = new ContentValues();
        values.put("device_address", address);
        values.put("type", type);
        values.put("set_name", name);
        values.put("reconnect", "Yes");
        values.put("warning", 0);
        values.put("overload", 0);
        context.getContentResolver().insert(ScaleContract.ScaleEntry.CONTENT_URI, values);
    }

    /**
     * Starts the main screen with the given scales saved. The app connects them in turn, each
     * after the one before has sent a weight, so each sends its axle-0 weight once connected.
     */
    private void startWithSaved(int[] weights, StandInScale... scales) {
        for (StandInScale scale : scales) {
            // The first scale is saved as the truck and the rest as trailers, all named saved, so
            // that connectedInTurn can tell when the scale's own name has replaced it.
            saveScale(app, scale.getAddress(), scale == scales[0] ? "Truck" : "Trailer", "saved");
        }
        startMain();
        // Waits for one card per saved scale before checking their connections in order.
        assertTrue(StandInHost.runUntil(() -> cards().getChildCount() == scales.length, 5000));
        for (int i = 0; i < scales.length; i++) {
            connectedInTurn(i, scales[i], weights[i]);
        }
    }

    /**
     * Waits until the card no longer shows the saved name and its reconnecting view is hidden,
     * lets 500 pass, then sets axle 0 and waits for the card to show that weight.
     */
    private void connectedInTurn(int position, StandInScale scale, int weight) {
        assertTrue(StandInHost.runUntil(() -> !text(card(position).findViewById(R.id.device_name)).equals("saved")
                && card(position).findViewById(R.id.reconnecting).getVisibility() != View.VISIBLE, 20000));
        StandInHost.run(500);
        scale.setWeight(0, weight);
        assertTrue(StandInHost.runUntil(() -> axle(position, 0).equals(String.valueOf(weight)), 5000));
    }

    /**
     * Replays a returned result as it would happen on a device: the activity is paused and stopped
     * while away, restarted, given the result, and then resumed.
     */
    private void leaveAndComeBack(int resultCode, Intent result) {
        controller.pause().stop();
        controller.restart();
        main.onActivityResult(0, resultCode, result);
        controller.resume();
        StandInHost.run(300);
    }

    /**
     * Opens the speed dial and collects the text of each entry's first child, in menu order, so
     * index 1 can be checked as Truck.
     */
    private List<String> speedDial() {
        main.findViewById(R.id.fab).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            labels.add(text(((ViewGroup) menu.getChildAt(i)).getChildAt(0)));
        }
        return labels;
    }

    /** Opens the speed dial, taps the entry, and adds the chosen rows of the scan screen. */
    private Intent addThroughScan(int entry, int rows, int... chosen) {
        main.findViewById(R.id.fab).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(entry).performClick();
        // Choosing an entry dismisses the popup.
        assertFalse(menu.isShowing());
        // The scan screen is built from the intent the main screen started for a result, so it
        // gets the same Type extra.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        NewScaleActivity add = Robolectric.buildActivity(NewScaleActivity.class, request).setup().get();
        RecyclerView list = add.findViewById(R.id.recycleview_add);
        // Only the three-row case, which is the demo mode's list, skips waiting for a scan. Every
        // other case awaits the scan before counting rows.
        if (rows != 3) {
            StandInHost.awaitScan();
        }
        assertTrue(StandInHost.runUntil(() -> list.getChildCount() == rows, 20000));
        for (int row : chosen) {
            list.getChildAt(row).findViewById(R.id.card_view).performClick();
            StandInHost.run(50);
        }
        // The second chosen row shows badge 2, so trailers are numbered in the order they were
        // chosen.
        if (chosen.length > 1) {
            assertEquals("2", text(list.getChildAt(chosen[1]).findViewById(R.id.trailercount)));
        }
        add.findViewById(R.id.addscale).performClick();
        ShadowActivity result = shadowOf(add);
        // The add button finishes the scan screen with RESULT_OK, and its result intent is then
        // fed back into the main screen.
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        leaveAndComeBack(Activity.RESULT_OK, result.getResultIntent());
        return request;
    }

    private void tap(View view, boolean longPress) {
        tap(view, 10, longPress);
    }

    /** Taps the list at the view's left, the given distance below its top. */
    private void tap(View view, int below, boolean longPress) {
        RecyclerView list = cards();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        // Converts the view's window position into list coordinates, 10 px in from its left and
        // below px down from its top.
        float x = at[0] - origin[0] + 10;
        float y = at[1] - origin[1] + below;
        long down = SystemClock.uptimeMillis();
        // The events go to the RecyclerView rather than to the child, so the list's own touch
        // handling decides what was hit, as it would for a real finger.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding for 800 before the up event turns the tap into a long press.
            StandInHost.run(800);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        StandInHost.run(400);
    }

    /**
     * Walks the view tree depth first and returns true only when it finds a ShowcaseView that is
     * shown.
     */
    private static boolean hasShowcase(View view) {
        if (view instanceof ShowcaseView) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasShowcase(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void mainScreenOpensEmptyWithItsPartsAndStartsTheService() {
        startMain();
        // The first service recorded as started is BluetoothLeService.
        assertEquals(BluetoothLeService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.demo_toolbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noscales_view).getVisibility());
        assertEquals("0 lb", total());
        assertNotNull(main.findViewById(R.id.nav_view));
        assertNull(main.getSupportActionBar().getTitle());
        // The first start shows a showcase and keeps the fab disabled until the showcase is
        // hidden.
        assertTrue(hasShowcase(main.getWindow().getDecorView()));
        assertFalse(main.findViewById(R.id.fab).isEnabled());
        main.sv.hide();
        StandInHost.run(1000);
        assertFalse(hasShowcase(main.getWindow().getDecorView()));
        assertTrue(main.findViewById(R.id.fab).isEnabled());
        // The invisible button brings the showcase back and disables the fab again.
        main.findViewById(R.id.invis_button).performClick();
        StandInHost.run(1000);
        assertTrue(hasShowcase(main.getWindow().getDecorView()));
        assertFalse(main.findViewById(R.id.fab).isEnabled());
        // Each call reopens the speed dial, which with no scales has two entries, Truck being the
        // second.
        assertEquals(2, speedDial().size());
        assertEquals("Truck", speedDial().get(1));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cal_data, 0);
        assertEquals(PastDataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The location listener registered while the screen runs has been removed once destroy
        // returns.
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().contains(main.mLocationListener));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().contains(main.mLocationListener));

        // On this second start, units set to false shows the total in kg, demo mode shows its
        // toolbar, and no showcase appears.
        setPref(R.string.pref_units_key, false);
        setPref(R.string.pref_demo_key, true);
        startMain();
        assertEquals("0 kg", total());
        assertEquals(View.VISIBLE, main.findViewById(R.id.demo_toolbar).getVisibility());
        assertFalse(hasShowcase(main.getWindow().getDecorView()));
    }

    @Test
    public void truckAddedThroughScanIsStoredAndShowsItsLiveWeights() {
        StandInScale truck = scale(TRUCK, "Big Truck", 1, 7);
        startMain();
        // Entry 1 is Truck, one row appears, and row 0 is chosen.
        Intent request = addThroughScan(1, 1, 0);
        assertEquals("Truck", request.getStringExtra("Type"));
        assertTrue(StandInHost.runUntil(() -> cards().getChildCount() == 1
                && "Drive Axle".equals(text(card(0).findViewById(R.id.axle_name1))), 10000));
        truck.setWeight(0, 1200);
        truck.setWeight(1, 800);
        // 1200 on axle 0 plus 800 on axle 1 gives 2000 lb.
        assertTrue(StandInHost.runUntil(() -> "2000 lb".equals(total()), 5000));
        assertEquals("Big Truck", text(card(0).findViewById(R.id.device_name)));
        assertEquals("1200", axle(0, 0));
        assertEquals(View.GONE, main.findViewById(R.id.noscales_view).getVisibility());

        // The added truck is stored with reconnect set to Yes and the axle 1 name it showed.
        Cursor row = app.getContentResolver().query(ScaleContract.ScaleEntry.CONTENT_URI, null, "device_address = ?", new String[]{TRUCK}, null);
        assertTrue(row.moveToFirst());
        assertEquals("Yes", row.getString(row.getColumnIndex("reconnect")));
        assertEquals("Drive Axle", row.getString(row.getColumnIndex("axle_name_1")));
        row.close();
        // With a truck saved, the speed dial offers only Trailer.
        assertEquals("[Trailer]", speedDial().toString());
    }

    @Test
    public void severalTrailersAreChosenWithNumberedBadgesAndConnectedInTurn() {
        StandInScale first = scale(TRAILER, "Trailer One", 8);
        StandInScale second = scale(TRAILER_2, "Trailer Two", 9);
        startMain();
        // Entry 0 is Trailer, two rows appear, and both are chosen.
        assertEquals("Trailer", addThroughScan(0, 2, 0, 1).getStringExtra("Type"));
        assertTrue(StandInHost.runUntil(() -> cards().getChildCount() == 2, 5000));
        // The trailers connect one after the other, each only after the one before has sent a
        // weight.
        connectedInTurn(0, first, 300);
        connectedInTurn(1, second, 400);
        // Trailer cards are lettered A and B by position.
        assertEquals("Trailer A", text(card(0).findViewById(R.id.axle_name0)));
        assertEquals("Trailer B", text(card(1).findViewById(R.id.axle_name0)));
        // 300 + 400 = 700 lb.
        assertEquals("700 lb", total());
    }

    @Test
    public void scanScreenRescansOnRefreshAndBackCancels() {
        scale(TRUCK, "Big Truck");
        Intent request = new Intent(app, NewScaleActivity.class).putExtra("Type", "Truck");
        ActivityController<NewScaleActivity> scan = Robolectric.buildActivity(NewScaleActivity.class, request).setup();
        RecyclerView list = scan.get().findViewById(R.id.recycleview_add);
        StandInHost.awaitScan();
        assertTrue(StandInHost.runUntil(() -> list.getChildCount() == 1, 20000));
        assertEquals("Big Truck", text(list.getChildAt(0).findViewById(R.id.device_name)));
        // Refresh drops the chosen row: the list empties and the add button disables until a scale
        // is chosen again.
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        shadowOf(scan.get()).clickMenuItem(R.id.action_refresh);
        StandInHost.run(100);
        assertEquals(0, list.getChildCount());
        assertFalse(scan.get().findViewById(R.id.addscale).isEnabled());
        StandInHost.awaitScan();
        assertTrue(StandInHost.runUntil(() -> list.getChildCount() == 1, 20000));

        // With Bluetooth off the rescan fails, and the screen stays.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off the refresh cannot scan, and the screen stays open.
        shadowOf(scan.get()).clickMenuItem(R.id.action_refresh);
        StandInHost.run(100);

        // Back cancels, returning None in bluetoothdevices0 and echoing the Type back.
        scan.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.get()).getResultCode());
        assertEquals("None", shadowOf(scan.get()).getResultIntent().getStringExtra("bluetoothdevices0"));
        assertEquals("Truck", shadowOf(scan.get()).getResultIntent().getStringExtra("Type"));
    }

    @Test
    public void demoModeAddsTestScalesThatComeBackAndGoWhenDemoModeEnds() {
        setPref(R.string.pref_demo_key, true);
        startMain();
        // In demo mode three test scales are listed without a scan, and rows 0 and 2 are added.
        addThroughScan(0, 3, 0, 2);
        assertTrue(StandInHost.runUntil(() -> cards().getChildCount() == 2, 2000));
        // The two test scales weigh 700 each, giving 1400 lb.
        assertEquals("1400 lb", total());
        assertEquals("Test Scale", text(card(0).findViewById(R.id.device_name)));
        assertEquals("700", axle(1, 0));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SAVE_TOTAL"));
        StandInHost.run(300);

        // A fresh start shows both test scales again with their weights of 700.
        startMain();
        assertTrue(StandInHost.runUntil(() -> cards().getChildCount() == 2, 2000));
        assertEquals("700", axle(0, 0));
        assertEquals("700", axle(1, 0));

        ContentValues reading = new ContentValues();
        reading.put("scale_id", 1);
        reading.put("time", 1000L);
        reading.put("coord_lat", 0.0);
        reading.put("coord_long", 0.0);
        // A reading for scale 1, inserted so the test can see that ending demo mode clears
        // readings as well as scales.
        app.getContentResolver().insert(ScaleContract.DataEntry.CONTENT_URI, reading);
        System.gc();
        // Switching demo mode off while the screen runs empties the list and deletes every scale
        // row and reading row.
        setPref(R.string.pref_demo_key, false);
        StandInHost.run(300);
        assertEquals(0, cards().getAdapter().getItemCount());
        Cursor left = app.getContentResolver().query(ScaleContract.ScaleEntry.CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
        Cursor data = app.getContentResolver().query(ScaleContract.DataEntry.CONTENT_URI, null, null, null, null);
        assertEquals(0, data.getCount());
        data.close();
    }

    @Test
    public void savedScalesAreListedAndReconnectedOnStart() {
        StandInScale truck = scale(TRUCK, "Big Truck", 1, 7);
        StandInScale trailer = scale(TRAILER, "Trailer One", 10, 11, 8);
        // The truck's 1000 plus the trailer's 500 gives 1500 lb.
        startWithSaved(new int[]{1000, 500}, truck, trailer);
        assertEquals("Big Truck", text(card(0).findViewById(R.id.device_name)));
        assertEquals("Trailer One", text(card(1).findViewById(R.id.device_name)));
        assertEquals("1500 lb", total());

        // The first visit to Settings leaves the list alone.
        System.gc();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        StandInHost.run(300);
        assertEquals(2, cards().getAdapter().getItemCount());

        // The trailer's card re-bound to the truck shows only the truck's rows, none greyed.
        RecyclerView.ViewHolder trailerCard = cards().findViewHolderForAdapterPosition(1);
        ((RecyclerView.Adapter) cards().getAdapter()).onBindViewHolder(trailerCard, 0);
        // Holder 1 bound to position 0 shows the truck's axle 1 name enabled and hides the axle 2
        // row, which the truck does not have.
        assertEquals("Drive Axle", text(trailerCard.itemView.findViewById(R.id.axle_name1)));
        assertTrue(trailerCard.itemView.findViewById(R.id.axle_name1).isEnabled());
        assertEquals(View.GONE, trailerCard.itemView.findViewById(R.id.axle_name2).getVisibility());
        assertEquals(View.GONE, trailerCard.itemView.findViewById(R.id.axle_weight2).getVisibility());
    }

    @Test
    public void totalCountsConfiguredAxlesOfTheChosenCalibrationAndRoundsKg() {
        StandInScale truck = scale(TRUCK, "Big Truck", 10, 11, 7);
        startWithSaved(new int[]{1000}, truck);
        // The default calibration counts axles 0 and 2 (1000 + 500 = 1500), leaving out axle 1's
        // 3000 and the 999 on axle 3, which has no name.
        truck.setWeight(1, 3000);
        truck.setWeight(2, 500);
        truck.setWeight(3, 999);
        assertTrue(StandInHost.runUntil(() -> "1500 lb".equals(total()), 5000));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.radio1).getVisibility());
        // Only one alternative calibration is offered, so radio2 stays hidden.
        assertEquals(View.GONE, card(0).findViewById(R.id.radio2).getVisibility());
        tap(card(0).findViewById(R.id.radio1), false);
        // Tapping a radio switches the calibration without opening the edit screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        truck.setWeight(2, 600);
        // The chosen calibration now counts axles 1 and 2: 3000 + 600 = 3600.
        assertTrue(StandInHost.runUntil(() -> "3600 lb".equals(total()), 5000));

        setPref(R.string.pref_units_key, false);
        // Pausing and resuming lets the screen pick up the new units before the next weight
        // arrives.
        controller.pause().resume();
        // Axle 3 has no name, so this weight only triggers a redraw and the total stays at 3600
        // lb.
        truck.setWeight(3, 1);
        StandInHost.run(300);
        // 3600 lb is 1632.9 kg, shown to the nearest 25.
        assertEquals("1625 kg", total());
        // Axle 1's 3000 lb is 1360.8 kg but is shown as 1350, so axle values are rounded to 25 as
        // well.
        assertEquals("1350", axle(0, 1));
    }

    @Test
    public void trailerDefaultsAndOwnLimitsRaiseWarningsAndNotifications() {
        // Default limits of 1000 for the warning and 2000 for overload, while the saved scales
        // keep limits of 0.
        setPref(R.string.pref_warning_key, "1000");
        setPref(R.string.pref_overload_key, "2000");
        StandInScale truck = scale(TRUCK, "Big Truck", 1);
        StandInScale trailer = scale(TRAILER, "Trailer One", 8);
        startWithSaved(new int[]{1500, 1500}, truck, trailer);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At 1500 only the trailer's card shows a warning, and its notification is titled Warning.
        assertTrue(StandInHost.runUntil(() -> card(1).findViewById(R.id.warning_type).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, card(0).findViewById(R.id.warning_type).getVisibility());
        assertEquals("Warning", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());

        // 2500 is above the 2000 overload default, so an Overload notification appears.
        trailer.setWeight(0, 2500);
        assertTrue(StandInHost.runUntil(() -> {
            for (android.service.notification.StatusBarNotification n : notifications.getActiveNotifications()) {
                if ("Overload".contentEquals(shadowOf(n.getNotification()).getContentTitle())) {
                    return true;
                }
            }
            return false;
        }, 5000));

        // Result code 10 with the name None gives the truck its own limits, and its 1500 is now
        // above the 1400 overload.
        Intent limits = new Intent().putExtra("NewName", "None").putExtra("deviceAddress", TRUCK)
                .putExtra("warningWeight", 1000).putExtra("overloadWeight", 1400);
        leaveAndComeBack(10, limits);
        assertTrue(StandInHost.runUntil(() -> card(0).findViewById(R.id.warning_type).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void droppedScaleShowsDashesThenAReconnectButtonThatConnectsAgain() {
        StandInScale truck = scale(TRUCK, "Big Truck", 1);
        StandInScale trailer = scale(TRAILER, "Trailer One", 8);
        startWithSaved(new int[]{1000, 500}, truck, trailer);
        trailer.turnOff();
        // While the trailer is off its weight shows a dash, and a reconnect button follows later.
        assertTrue(StandInHost.runUntil(() -> "-".equals(axle(1, 0)), 5000));
        assertTrue(StandInHost.runUntil(() -> card(1).findViewById(R.id.reconnect).getVisibility() == View.VISIBLE, 20000));
        // Below the reconnect button the row still opens the scale.
        View reconnect = card(1).findViewById(R.id.reconnect);
        // The tap lands 10 px above the bottom of the card, below the reconnect button, and opens
        // the scale for a result.
        tap(reconnect, card(1).getHeight() - 10 - reconnect.getTop(), false);
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());

        trailer.turnOn();
        // A tap on the button itself reconnects without opening any screen.
        tap(card(1).findViewById(R.id.reconnect), false);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(StandInHost.runUntil(() -> card(1).findViewById(R.id.reconnect).getVisibility() != View.VISIBLE
                && !"-".equals(axle(1, 0)), 10000));
        trailer.setWeight(0, 1100);
        // 1000 + 1100 = 2100 lb.
        assertTrue(StandInHost.runUntil(() -> "2100 lb".equals(total()), 5000));
    }

    @Test
    public void editScreenShowsTheScaleAndItsNewNameIsWrittenToTheScale() {
        StandInScale truck = scale(TRUCK, "Big Truck", 1);
        truck.setFirmware("2.1", "1.3");
        startWithSaved(new int[]{1000}, truck);

        // Tapping the name starts EditScaleActivity for a result, with the scale's name in
        // SetName.
        tap(card(0).findViewById(R.id.device_name), false);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditScaleActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("Big Truck", request.getStringExtra("SetName"));
        ActivityController<EditScaleActivity> edit = Robolectric.buildActivity(EditScaleActivity.class, request).setup();
        EditScaleActivity screen = edit.get();
        // An air sensor value of 10050 is shown as 100.5 psi, so it is divided by 100.
        truck.setAirSensor(1, 10050);
        truck.setWeight(0, 1010);
        assertTrue(StandInHost.runUntil(() -> "100.5 psi".equals(text(screen.findViewById(R.id.sensor_weight1)))
                && "2.1".equals(text(screen.findViewById(R.id.scale_firmware_number)))
                && "1.3".equals(text(screen.findViewById(R.id.bluetooth_firmware_number)))
                && "1010".equals(text(screen.findViewById(R.id.axle_weight_edit0))), 10000));
        // The mac field shows RWLS: followed by the last two bytes of the address.
        assertEquals("RWLS:44:01", text(screen.findViewById(R.id.mac_number)));
        // The truck names axle 0 only, so the axle 1 edit row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.axle_name_edit1).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        EditText name = screen.findViewById(R.id.custom_name_text);
        // With no calibration pin set, Edit enables the name field.
        assertTrue(name.isEnabled());
        name.setText("Work Truck");
        screen.findViewById(R.id.alertCheckmark).performClick();
        ((EditText) screen.findViewById(R.id.warning_weight_text)).setText("900");
        ((EditText) screen.findViewById(R.id.overload_weight_text)).setText("1200");
        screen.onBackPressed();
        // Back returns result code 10 carrying the edits.
        assertEquals(10, shadowOf(screen).getResultCode());
        edit.destroy();

        // Once the result is back, the new name is written to the scale and shown, and the name
        // and limits are stored in the scale row.
        leaveAndComeBack(10, shadowOf(screen).getResultIntent());
        assertTrue(StandInHost.runUntil(() -> "Work Truck".equals(truck.getUserDefinedName())
                && "Work Truck".equals(text(card(0).findViewById(R.id.device_name))), 10000));
        Cursor row = app.getContentResolver().query(ScaleContract.ScaleEntry.CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(900, row.getInt(row.getColumnIndex("warning")));
        assertEquals(1200, row.getInt(row.getColumnIndex("overload")));
        assertEquals("Work Truck", row.getString(row.getColumnIndex("set_name")));
        row.close();
    }

    @Test
    public void calibrationPinLocksTheNameUntilEditedAnyway() {
        StandInScale truck = scale(TRUCK, "Big Truck", 1);
        truck.setCalPin(1);
        startWithSaved(new int[]{1000}, truck);
        // Builds the edit request directly, with axle 0 named Axle Group 1 and axles 1 to 5 Not
        // Configured.
        Intent request = new Intent(app, EditScaleActivity.class).putExtra("SetName", "Big Truck").putExtra("type", "Truck")
                .putExtra("deviceAddress", TRUCK).putExtra("warningWeight", 0).putExtra("overloadWeight", 0);
        for (int i = 0; i < 6; i++) {
            request.putExtra("AxleName" + i, i == 0 ? "Axle Group 1" : "Not Configured");
        }
        EditScaleActivity screen = Robolectric.buildActivity(EditScaleActivity.class, request).setup().get();
        StandInHost.run(1000);
        EditText name = screen.findViewById(R.id.custom_name_text);
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // With the calibration pin set, Edit leaves the name disabled, and Cancel keeps the
        // original name.
        assertFalse(name.isEnabled());
        shadowOf(screen).clickMenuItem(R.id.menu_cancel);
        assertEquals("Big Truck", name.getText().toString());

        // Leaving before the service is bound
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        // The service is declared unbindable, so the screen is destroyed before any binding has
        // happened, and the test passes only if that does not throw.
        Robolectric.buildActivity(EditScaleActivity.class, request).setup().destroy();
    }

    @Test
    public void deletingFromTheEditScreenOrALongPressRemovesTheScale() {
        StandInScale truck = scale(TRUCK, "Big Truck", 1);
        StandInScale trailer = scale(TRAILER, "Trailer One", 8);
        startWithSaved(new int[]{1000, 500}, truck, trailer);

        // Result code 11 with the truck's address removes that scale's card, and the speed dial
        // again has two entries.
        leaveAndComeBack(11, new Intent().putExtra("deviceAddress", TRUCK));
        assertEquals(1, cards().getAdapter().getItemCount());
        assertEquals(2, speedDial().size());

        // A long press on the remaining card asks for confirmation, and confirming removes it.
        tap(card(0).findViewById(R.id.device_name), true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.run(300);
        assertEquals(0, cards().getAdapter().getItemCount());
        // Both removed scales stay in the table with reconnect set to No.
        Cursor rows = app.getContentResolver().query(ScaleContract.ScaleEntry.CONTENT_URI, null, "reconnect = ?", new String[]{"No"}, null);
        assertEquals(2, rows.getCount());
        rows.close();

        // With every scale removed, the SAVE_TOTAL broadcast leads to no total row.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SAVE_TOTAL"));
        StandInHost.run(300);
        Cursor totals = app.getContentResolver().query(ScaleContract.TotalEntry.CONTENT_URI, null, null, null, null);
        assertEquals(0, totals.getCount());
        totals.close();
    }

    @Test
    public void savingAlarmMakesTheServiceRecordTotalsAndReadings() throws Exception {
        StandInScale truck = scale(TRUCK, "Big Truck", 1, 7);
        startWithSaved(new int[]{1000}, truck);
        truck.setWeight(1, 250);
        // 1000 + 250 = 1250 lb.
        assertTrue(StandInHost.runUntil(() -> "1250 lb".equals(total()), 5000));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.6);
        // The simulated position is the one expected in the stored total.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm saving = alarms.getNextScheduledAlarm();
        // The saving alarm repeats every 15 minutes, and sending its PendingIntent directly makes
        // the saving happen now.
        assertEquals(15 * 60000, saving.getIntervalMs());
        saving.operation.send();
        StandInHost.run(300);

        Cursor total = app.getContentResolver().query(ScaleContract.TotalEntry.CONTENT_URI, null, null, null, null);
        assertTrue(total.moveToFirst());
        assertEquals(1250, total.getInt(total.getColumnIndex("total_weight")));
        // scale_1 holds 1, the truck's row id.
        assertEquals(1, total.getLong(total.getColumnIndex("scale_1")));
        assertEquals(45.5, total.getDouble(total.getColumnIndex("coord_lat")), 0);
        assertEquals(-73.6, total.getDouble(total.getColumnIndex("coord_long")), 0);
        total.close();
        Cursor data = app.getContentResolver().query(ScaleContract.DataEntry.CONTENT_URI, null, null, null, null);
        assertTrue(data.moveToFirst());
        assertEquals(250, data.getInt(data.getColumnIndex("axle_weight_1")));
        assertTrue(data.getLong(data.getColumnIndex("time")) > 0);
        data.close();
    }

    @Test
    public void shareNowSendsTheReadingsByEmailAndSms() {
        setPref(R.string.pref_email_key, "fleet@example.com");
        StandInScale truck = scale(TRUCK, "Big Truck", 1);
        startWithSaved(new int[]{1200}, truck);

        shadowOf(main).clickMenuItem(R.id.menu_email);
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("fleet@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The email body lists each axle name with its weight and gives the total with an lb
        // suffix.
        assertTrue(body, body.contains("Axle Group 1: 1200") && body.contains("Total Measured Weight: 1200lb"));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Big Truck_Weight Readings_"));
        // The attachment is a file that is not empty.
        assertTrue(new java.io.File(((android.net.Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        shadowOf(main).clickMenuItem(R.id.menu_sms);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        // The SMS goes to an empty sms: address, with the scale name, each axle and the total on
        // separate lines.
        assertTrue(sms.getStringExtra("sms_body").contains("Big Truck\n*Axle Group 1: 1200\nTotal: 1200lb"));
    }

    @Test
    public void dailyReminderIsScheduledAtTheChosenTimeAndPostsItsNotification() {
        // Stored as the reminder time and expected back unchanged as the alarm's trigger time.
        long nineOClock = 1_800_000_000_000L;
        setPref(R.string.pref_remind_key, true);
        setPref(R.string.pref_noti_key, nineOClock);
        startMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // Of all scheduled alarms, keeps the one whose PendingIntent targets RemindReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("RemindReceiver")) {
                reminder = alarm;
            }
        }
        assertEquals(nineOClock, reminder.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.getIntervalMs());

        // Calling the receiver directly posts notification 100 with the text Send data.
        new SplitScreenActivity.RemindReceiver().onReceive(app, new Intent());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("Send data", shadowOf(posted).getContentText());
    }
}

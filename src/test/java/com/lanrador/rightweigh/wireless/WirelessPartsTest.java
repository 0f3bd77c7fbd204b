/*
 * Robolectric tests for the wireless package: file persistence in DataSet, UUID-to-name lookups in
 * GattAttributes, BleLoadingFragment connecting a device through BluetoothLeService, closing of a
 * GATT link that fails, and removal of the service's location listener on destroy. Each test
 * builds its own objects. The service tests call StandInHost.phoneReady before the service is
 * started or built.
 */
package com.lanrador.rightweigh.wireless;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInHost;
import standin.StandInScale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WirelessPartsTest {

    @Test
    public void dataSetSavesAndLoadsItsListsAndStartsEmptyWithoutAFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataSet missing = new DataSet(app, "weights.dat");
        // Loading when no file exists leaves the set empty instead of throwing.
        missing.load();
        assertEquals(0, missing.size());

        // Separate instances with the same file name make a save-then-load round trip through
        // storage.
        DataSet saved = new DataSet(app, "weights.dat");
        saved.addData("axle0", new ArrayList<>(Arrays.asList(700, 710)));
        saved.save();
        DataSet loaded = new DataSet(app, "weights.dat");
        loaded.load();
        assertEquals(Arrays.asList(700, 710), loaded.getData("axle0"));
        assertEquals(1, loaded.getDataSetKeys().size());
        loaded.clear();
        assertEquals(0, loaded.size());
    }

    @Test
    public void lookupNamesKnownUuidsAndFallsBackToTheDefault() {
        // Known UUIDs, including one given as a plain string, map to names, while an unknown UUID
        // or null returns the caller's default.
        assertEquals("Axle 3 Weight", GattAttributes.lookup(GattAttributes.AXLE_3_WEIGHT, "?"));
        assertEquals("Cal Pin", GattAttributes.lookup(GattAttributes.APPEARANCE, "?"));
        assertEquals("Orientation Service", GattAttributes.lookup("0000180a-0000-1000-8000-00805f9b34fb", "?"));
        assertEquals("?", GattAttributes.lookup("0000ffff-0000-1000-8000-00805f9b34fb", "?"));
        assertEquals("?", GattAttributes.lookup(null, "?"));
    }

    @Test
    public void loadingFragmentBindsTheServiceAndConnectsItsDevice() {
        StandInHost.phoneReady();
        BluetoothLeService service = StandInHost.startService();
        // This scale is turned on, unlike the one in the next test.
        new StandInScale("00:11:22:33:44:09", "RWLS-09", "Spare").turnOn();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BleLoadingFragment fragment = new BleLoadingFragment();
        Bundle arguments = new Bundle();
        arguments.putString("DEVICE_ADDRESS", "00:11:22:33:44:09");
        fragment.setArguments(arguments);
        // commitNow attaches the fragment synchronously before polling starts.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "loading").commitNow();
        // runUntil keeps checking the connection state, with 5000 as its limit.
        assertTrue(StandInHost.runUntil(() -> service.getConnectionState("00:11:22:33:44:09") == BluetoothLeService.STATE_CONNECTED, 5000));
    }

    @Test
    public void aLinkThatFailsWithStatus133IsClosed() {
        StandInHost.phoneReady();
        BluetoothLeService service = StandInHost.startService();
        // This scale is never turned on, yet connect still returns true.
        new StandInScale("00:11:22:33:44:08", "RWLS-08", "Spare");
        assertTrue(service.connect("00:11:22:33:44:08"));
        StandInHost.run(1500);
        // The first GATT opened for this address must be closed after 1500 of running.
        assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:08")).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aDestroyedServiceStopsAskingForLocations() {
        Application app = StandInHost.phoneReady();
        // The service is only created, not started, and the listener is already registered at that
        // point.
        ServiceController<BluetoothLeService> controller = Robolectric.buildService(BluetoothLeService.class).create();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().contains(controller.get().mLocationListener));
        // Destroying the service must take its listener out of the location manager's registered
        // listeners.
        controller.destroy();
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().contains(controller.get().mLocationListener));
    }
}

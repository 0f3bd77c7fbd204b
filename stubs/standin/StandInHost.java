// A stand-in for the phone that hosts the app under Robolectric; not part of the app.
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrador.rightweigh.wireless.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone that hosts the app under Robolectric (not part of the app): Bluetooth on,
 * location permission granted and location on, as on a phone ready to weigh. It also plays the
 * system's part that Robolectric leaves out: it creates BluetoothLeService and hands its binder to
 * whoever binds it, and it lets simulated time pass.
 */
public final class StandInHost {

    private StandInHost() {
    }

    public static Application phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        // A new app process: the in-app broadcasts of the tests before are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return app;
    }

    /** Creates the service, as the system would on the first start or bind, and serves its binder. */
    public static BluetoothLeService startService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    /** Lets simulated time pass in small steps, giving background threads room to answer. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs until the condition holds, for at most the given simulated time; returns whether it held. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        for (long done = 0; done < millis && !condition.getAsBoolean(); done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Waits, without letting simulated time pass, until a Bluetooth LE scan has started: the app's
     * scanning library starts it from its own thread, whose pace is the machine's.
     */
    public static void awaitScan() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (int waited = 0; waited < 10000 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); waited += 5) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

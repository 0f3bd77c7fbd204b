// The app's start under Robolectric, with stand-in scales; not part of the app.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.data.ScaleContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the app): starts the launcher activity that the manifest names, in
 * Robolectric, on a stand-in phone with two stand-in scales on, a truck and a trailer that are
 * already saved; runs it for some simulated seconds while the scales send weights, and prints
 * what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = StandInHost.phoneReady();
        // The service is created here before anything starts or binds it, unlike Android, which
        // creates it only on the first startService or bindService call.
        StandInHost.startService();
        StandInScale truck = new StandInScale("00:11:22:33:44:01", "RWLS-01", "Truck 12");
        truck.setAxleName(0, 1);
        truck.setAxleName(1, 7);
        StandInScale trailer = new StandInScale("00:11:22:33:44:02", "RWLS-02", "Flatbed");
        trailer.setAxleName(0, 8);
        trailer.setAxleName(1, 9);
        save(app, truck, "Truck");
        save(app, trailer, "Trailer");
        truck.turnOn();
        trailer.turnOn();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume at once on this thread, unlike Android, where the
        // system launches the activity from the intent later.
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int second = 1; second <= 10; second++) {
            StandInHost.run(1000);
            truck.setWeight(0, 11000 + 40 * second);
            truck.setWeight(1, 16000 + 60 * second);
            trailer.setWeight(0, 15000 + 50 * second);
            trailer.setWeight(1, 14500 + 30 * second);
        }
        StandInHost.run(1000);

        RecyclerView cards = main.findViewById(R.id.recycleview_main);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            System.out.println(text(card, R.id.device_name));
            for (int axle = 0; axle < 6; axle++) {
                View name = card.findViewById(main.getResources().getIdentifier("axle_name" + axle, "id", main.getPackageName()));
                View weight = card.findViewById(main.getResources().getIdentifier("axle_weight" + axle, "id", main.getPackageName()));
                if (name.getVisibility() == View.VISIBLE) {
                    System.out.println("  " + ((TextView) name).getText() + ": " + ((TextView) weight).getText());
                }
            }
        }
        System.out.println("Total: " + text(main.getWindow().getDecorView(), R.id.totalView));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void save(Application app, StandInScale scale, String type) {
        ContentValues values = new ContentValues();
        values.put("device_address", scale.getAddress());
        values.put("type", type);
        values.put("set_name", scale.getUserDefinedName());
        values.put("reconnect", "Yes");
        values.put("warning", 0);
        values.put("overload", 0);
        app.getContentResolver().insert(ScaleContract.ScaleEntry.CONTENT_URI, values);
    }
}

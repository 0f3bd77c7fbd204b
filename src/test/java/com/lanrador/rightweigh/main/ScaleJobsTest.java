package com.lanrador.rightweigh.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.wireless.NewScaleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInHost;
import standin.StandInScale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScaleJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = StandInHost.phoneReady();
        StandInHost.startService();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the speed dial, taps the entry and adds the scales the scan screen lists. */
    private Intent addThroughScan(ActivityController<SplitScreenActivity> controller, int entry, int cards) {
        SplitScreenActivity main = controller.get();
        main.findViewById(R.id.fab).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(entry).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        NewScaleActivity add = Robolectric.buildActivity(NewScaleActivity.class, request).setup().get();
        RecyclerView list = add.findViewById(R.id.recycleview_add);
        assertTrue(StandInHost.runUntil(() -> list.getChildCount() == cards, 20000));
        for (int i = 0; i < cards; i++) {
            list.getChildAt(i).findViewById(R.id.card_view).performClick();
            StandInHost.run(50);
        }
        add.findViewById(R.id.addscale).performClick();
        ShadowActivity result = shadowOf(add);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        controller.restart();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result.getResultIntent());
        controller.resume();
        return request;
    }

    @Test
    public void truckAddedThroughScanShowsItsLiveWeights() {
        StandInScale truck = new StandInScale("00:11:22:33:44:01", "RWLS-1", "Big Truck");
        truck.setAxleName(0, 1);
        truck.setAxleName(1, 7);
        truck.turnOn();
        ActivityController<SplitScreenActivity> controller = Robolectric.buildActivity(SplitScreenActivity.class).setup();
        SplitScreenActivity main = controller.get();
        StandInHost.run(300);
        assertEquals("0 lb", text(main, R.id.totalView));

        Intent request = addThroughScan(controller, 1, 1);
        assertEquals("Truck", request.getStringExtra("Type"));
        RecyclerView cards = main.findViewById(R.id.recycleview_main);
        assertTrue(StandInHost.runUntil(() -> cards.getChildCount() == 1
                && "Drive Axle".contentEquals(((TextView) cards.getChildAt(0).findViewById(R.id.axle_name1)).getText()), 10000));
        truck.setWeight(0, 1200);
        truck.setWeight(1, 800);
        assertTrue(StandInHost.runUntil(() -> "2000 lb".equals(text(main, R.id.totalView)), 5000));
        View card = cards.getChildAt(0);
        assertEquals("Big Truck", ((TextView) card.findViewById(R.id.device_name)).getText().toString());
        assertEquals("1200", ((TextView) card.findViewById(R.id.axle_weight0)).getText().toString());
    }
}

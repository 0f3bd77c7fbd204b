/*
 * Wraps the support-library floating action button so that a click either toggles a speed-dial
 * popup or, when there is no enabled adapter, reaches the caller's own listener. The constructor
 * gives the superclass one internal listener. The overridden setOnClickListener only stores the
 * caller's listener, so neither replaces the other. openSpeedDialMenu rebuilds the rows from the
 * adapter each time it opens and keeps the popup in menuWindow. closeSpeedDialMenu dismisses the
 * popup, clears that field and resets the rotation, and setMenuAdapter calls it before swapping
 * adapters.
 */
package com.lanrador.rightweigh.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.constants.C;

/**
 * A floating action button that opens a speed-dial menu of the entries its SpeedDialMenuAdapter
 * gives. While the adapter is disabled (or there is none) it is a plain button and calls its
 * ordinary click listener.
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    /**
     * While null, every click goes to plainClickListener.
     */
    private SpeedDialMenuAdapter menuAdapter;
    private OnClickListener plainClickListener;
    /**
     * Stays set after the popup is dismissed by an outside tap, because the dismiss listener only
     * resets rotation, so the click toggle also checks isShowing.
     */
    private PopupWindow menuWindow;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set on super because this class's own setOnClickListener only records the listener;
        // calling it here would store the toggle as the plain listener and give the view none.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is asked on every click, so if isEnabled changes, the button
                // switches between menu and plain mode without setMenuAdapter being called again.
                if (menuAdapter != null && menuAdapter.isEnabled()) {
                    if (menuWindow != null && menuWindow.isShowing()) {
                        closeSpeedDialMenu();
                    } else {
                        openSpeedDialMenu();
                    }
                } else if (plainClickListener != null) {
                    plainClickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The listener is kept aside rather than given to the view, so the menu toggle stays
        // installed.
        plainClickListener = listener;
    }

    public void setIcon(int iconRes) {
        setImageResource(iconRes);
    }

    public void setBackgroundColour(int colour) {
        setBackgroundTintList(ColorStateList.valueOf(colour));
    }

    public void setMenuAdapter(SpeedDialMenuAdapter menuAdapter) {
        // Closing first dismisses a popup built from the old adapter's rows, whose row taps would
        // otherwise reach the new adapter with the old positions.
        closeSpeedDialMenu();
        this.menuAdapter = menuAdapter;
    }

    private void openSpeedDialMenu() {
        Context context = getContext();
        // 8 dp in pixels for this screen. It is used for row padding, for label padding (halved
        // vertically) and for the icon's left margin.
        int padding = dp(8);
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menuAdapter.getCount(); i++) {
            // Copied into a final local so that each row's listener captures its own index.
            final int position = i;
            // The item's label and drawable are read directly, so the adapter must return a
            // non-null item for every position below getCount.
            MenuItem item = menuAdapter.getViews(context, i);

            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            row.setPadding(padding, padding, padding, padding);

            TextView label = new TextView(context);
            label.setText(item.labelString);
            label.setTextColor(ContextCompat.getColor(context, R.color.textColor));
            label.setBackgroundColor(ContextCompat.getColor(context, R.color.toolbarTextColor));
            label.setPadding(padding, padding / 2, padding, padding / 2);
            row.addView(label);

            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.iconDrawable);
            icon.setBackgroundColor(menuAdapter.getBackgroundColour(i));
            icon.setPadding(padding, padding, padding, padding);
            // Every icon is a fixed 40 dp square, whatever the drawable's size.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            iconParams.leftMargin = padding;
            row.addView(icon, iconParams);

            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(C.LOG_TAG, "Speed dial entry tapped: " + position);
                    // The adapter decides whether the menu closes; returning false leaves it open
                    // for more taps.
                    if (menuAdapter.onMenuItemClick(position)) {
                        closeSpeedDialMenu();
                    }
                }
            });
            menu.addView(row);
        }

        menuWindow = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Taps outside the menu close it.
        menuWindow.setOutsideTouchable(true);
        menuWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Any dismissal, including an outside tap, turns the button upright again.
        menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setRotation(0);
            }
        });
        // Measured before showing so that the popup's size is known for the offsets below.
        menu.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The x offset lines up the menu's right edge with the button's right edge. The y offset,
        // counted from the button's bottom where a drop-down anchors, lifts the menu fully above
        // the button. Example: a 56 px button with a 200 by 300 px menu gives offsets -144 and
        // -356.
        menuWindow.showAsDropDown(this, getWidth() - menu.getMeasuredWidth(), -getHeight() - menu.getMeasuredHeight());
        if (menuAdapter.rotateFab()) {
            setRotation(45);
        }
        Log.d(C.LOG_TAG, "Speed dial menu opened with " + menuAdapter.getCount() + " entries");
    }

    public void closeSpeedDialMenu() {
        if (menuWindow != null && menuWindow.isShowing()) {
            menuWindow.dismiss();
        }
        // Cleared even when the popup was already dismissed, so the next click builds a new one.
        menuWindow = null;
        setRotation(0);
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates; 8 dp at density 2.0 gives 16.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

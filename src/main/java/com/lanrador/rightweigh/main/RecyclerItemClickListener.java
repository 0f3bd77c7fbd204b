/*
 * Turns taps and long presses on a RecyclerView into item-level callbacks on an
 * OnItemClickListener. Each touch that onInterceptTouchEvent sees over a row, while a listener is
 * set, is fed to a GestureDetector built in the constructor. Touches are never consumed, so views
 * inside a row still get them. A confirmed single tap becomes an item click unless it lands inside
 * a widened hit area around the row's reconnect view or one of its two calibration choosers. A
 * long press on a row becomes a long click, and both callbacks pass the adapter position of the
 * row under the touch.
 */
package com.lanrador.rightweigh.main;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener mListener;
    /**
     * The detector only sees events while mListener is non-null, so the tap handler can call
     * mListener without checking it first.
     */
    private GestureDetector mGestureDetector;

    /**
     * Implemented by the screen that owns the list; position comes from getChildAdapterPosition,
     * which is RecyclerView.NO_POSITION for a row the adapter no longer tracks.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;

        // Only density is used below, to turn the 10 dp side margin into pixels, e.g. 10 * 2.0 =
        // 20 px on a density-2 screen.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth = metrics.widthPixels / metrics.density;

        // onSingleTapConfirmed fires only once the detector has ruled out a double tap, so a quick
        // second tap does not give two item clicks.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The event coordinates are relative to the RecyclerView, as findChildViewUnder
                // expects; childView is null when the tap falls between or beyond rows.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                RecyclerView.ViewHolder holder = null;
                if (childView != null) {
                    holder = recyclerView.getChildViewHolder(childView);
                }

                //FOR RECONNECT
                View reconnect = null;
                if(holder != null){
                    // The cast assumes every row holder is the device list adapter's ViewHolder; a
                    // row whose reconnect field is null takes the plain click path at the bottom.
                    reconnect = ((SplitScreenActivity.DeviceListAdapter.ViewHolder) holder).reconnect;
                }

                if (reconnect != null) {
                    // getHitRect gives the rect in its parent's coordinates; adding the row's top
                    // moves it into RecyclerView coordinates so it can be compared with the tap,
                    // and the sides grow by 10 dp each.
                    Rect rect = new Rect();
                    reconnect.getHitRect(rect);
                    // extend touch area
                    rect.top += childView.getTop();
                    rect.bottom += childView.getTop();
                    rect.left -= 10*metrics.density;
                    rect.right += 10*metrics.density;
                    // Rounds the tap to the nearest pixel for Rect.contains, e.g. 12.6 + 0.5 =
                    // 13.1, truncated to 13.
                    int x = (int)(e.getX() + 0.5f);
                    int y = (int)(e.getY() + 0.5f);


                    View calChooser0 = null;
                    if(holder != null){
                        calChooser0 = ((SplitScreenActivity.DeviceListAdapter.ViewHolder) holder).calChooser.get(0);
                    }
                    Rect rect0 = new Rect();
                    calChooser0.getHitRect(rect0);
                    rect0.top += childView.getTop();
                    rect0.bottom += childView.getBottom();
                    rect0.left -= 10*metrics.density;
                    rect0.right += 10*metrics.density;

                    View calChooser1 = null;
                    if(holder != null){
                        calChooser1 = ((SplitScreenActivity.DeviceListAdapter.ViewHolder) holder).calChooser.get(1);
                    }

                    Rect rect1 = new Rect();
                    calChooser1.getHitRect(rect1);
                    rect1.top += childView.getTop();
                    rect1.bottom += childView.getBottom();
                    rect1.left -= 10*metrics.density;
                    rect1.right += 10*metrics.density;

                    // Order of checks: if the first chooser is visible, taps inside either chooser
                    // rect are left to the choosers; if not, a visible reconnect view claims taps
                    // inside its rect; every other tap on the row is an item click.
                    if (((SplitScreenActivity.DeviceListAdapter.ViewHolder) holder).calChooser.get(0).getVisibility() == View.VISIBLE) {
                        if (!rect0.contains(x, y) && !rect1.contains(x, y)) {
                            mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                        }
                    } else {
                        if (reconnect.getVisibility() == View.VISIBLE) {
                            if (!rect.contains(x, y)) {
                                mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                            }
                        } else {
                            mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                        }
                    }
                }
                else {
                    mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                }

                return super.onSingleTapConfirmed(e);

            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Reported even over the reconnect or chooser areas, since no hit rects are
                // checked here.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child != null && mListener != null) {
                    mListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // Events over empty space are not fed, so a gesture that starts between rows never
        // produces a callback.
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // Feed the gesture detector; touches are never intercepted.
        if(childView!=null && mListener!=null && mGestureDetector.onTouchEvent(e)){
        }
        // Returning false leaves every event to the rows' own views, so buttons inside a row still
        // respond to the same touch.
        return false;
    }

    /**
     * RecyclerView sends events here only after onInterceptTouchEvent returns true, which never
     * happens, so this body never runs.
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
    }
}

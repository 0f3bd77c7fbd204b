package com.lanrador.rightweigh.main;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.lanrador.rightweigh.R;

/**
 * Supplies the entries of a FloatingActionButton's speed-dial menu and handles taps on them.
 */
public abstract class SpeedDialMenuAdapter {

    private final Context context;

    public SpeedDialMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * The number of menu entries.
     */
    protected abstract int getCount();

    /**
     * The icon and label of the entry at the given position.
     */
    protected abstract MenuItem getViews(Context context, int position);

    /**
     * The background colour of the entry's icon.
     */
    protected int getBackgroundColour(int position) {
        return ContextCompat.getColor(context, R.color.floating_action_button_color);
    }

    /**
     * Called when the entry at the given position is tapped; true closes the menu.
     */
    protected abstract boolean onMenuItemClick(int position);

    /**
     * True to turn the button's icon while the menu is open.
     */
    protected boolean rotateFab() {
        return false;
    }

    /**
     * While false the button opens no menu and acts as a plain button.
     */
    protected boolean isEnabled() {
        return true;
    }
}

package com.lanrador.rightweigh.main;

import android.graphics.drawable.Drawable;

/**
 * One entry of the speed-dial menu: the icon and label that SpeedDialMenuAdapter.getViews gives.
 */
public class MenuItem {
    public Drawable iconDrawable;
    public String labelString;
}

// Stand-in for the viewer device's system service: keeps the brightness levels it was given and
// returns them.
package com.quasavex;

import android.content.Context;

public class ViewerManager {
    private static ViewerManager instance;
    private int[] levels = {0, 0};

    public static synchronized ViewerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ViewerManager();
        }
        return instance;
    }

    public int[] getScreenBrightnessLevel() {
        return levels.clone();
    }

    public void setCurrentScreenBrightnessLevel(int global, int vr) {
        levels = new int[] {global, vr};
    }
}

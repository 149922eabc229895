/*
 * Reports whether the default display counts as portrait by reading its rotation: 0 and 180
 * degrees mean portrait, while 90, 270 and any other value mean landscape.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class Utils {

    //Для проверки ориентации используем поворот дисплея
    @SuppressWarnings("deprecation")
    public static boolean isPortraitOrientation (Context context) {
        // A null context gives portrait, the same answer as an unrotated display.
        if(context == null) return true;
        int screenOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        switch (screenOrientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return true;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return false;
            default:
                return false;
        }
    }
}

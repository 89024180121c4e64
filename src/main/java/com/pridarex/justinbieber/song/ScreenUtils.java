/*
 * Answers two questions about the display from a context's resources. It holds no state, and the
 * private constructor keeps it from being instantiated.
 */
package com.pridarex.justinbieber.song;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {

        // The mask keeps only the size bits of screenLayout, so LARGE and XLARGE pass the test
        // below while SMALL, NORMAL and UNDEFINED do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the screen held upright: its shorter side, whichever way it is turned.
     */
    static int getScreenWidth(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

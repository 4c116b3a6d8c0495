package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Outils pour les Intent et PendingIntent.
 */
public final class IntentUtils {

    /**
     * Ajoute FLAG_IMMUTABLE aux flags donnés à partir d'Android 6, qu'Android 12 et + exigent.
     */
    public static int getPendingIntentFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}

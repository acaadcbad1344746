/*
 * Logs each event's category, action and label.
 */
package com.bravenix.batak.romantis;

import android.util.Log;

/**
 * Stand-in for the app's analytics service, which can't be had here: it writes each event to the
 * log and sends nothing anywhere.
 */
final class Analytics
{
    static void trackEvent(String category, String action, String label)
    {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}

/*
 * Keeps the widget's torch state as a boolean in the default shared preferences and redraws every
 * placed widget from it. The service's SETON/SETOFF broadcasts are caught in onReceive before the
 * normal AppWidgetProvider dispatch, so they only store the state and redraw. onUpdate and
 * onDeleted keep the widget count. redraw picks the button image and a tap PendingIntent from the
 * stored state.
 */
package com.rm.flashlight.revol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Home-screen torch widget. A tap starts FlashlightRevolutionService with directON or directOFF by
 * the widget's torch state; the service's SETON/SETOFF broadcasts set that state. "widget_size"
 * holds the number of placed widgets.
 */
public class TorchWidgetProvider extends AppWidgetProvider {

    private static final String STATE_KEY = "widget_torch_on";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.rm.flashlight.revol.SETON".equals(action) || "com.rm.flashlight.revol.SETOFF".equals(action)) {
            // Both actions have already matched, so endsWith only tells them apart. These
            // broadcasts never reach super, so they never trigger onUpdate.
            setTorchState(context, action.endsWith("SETON"));
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Recounts all placed widgets from the manager instead of adding appWidgetIds.length, so
        // repeated updates don't inflate the count.
        prefs.edit().putInt("widget_size", widgetIds(context).length).apply();
        redraw(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Clamped at zero, so a stale count can't go negative: a stored 1 minus 2 deleted ids
        // gives 0, not -1.
        prefs.edit().putInt("widget_size", Math.max(0, prefs.getInt("widget_size", 0) - appWidgetIds.length)).apply();
    }

    public static void resetTorchState(Context context) {
        setTorchState(context, false);
    }

    private static void setTorchState(Context context, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(STATE_KEY, on).apply();
        redraw(context);
    }

    private static int[] widgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TorchWidgetProvider.class));
    }

    private static void redraw(Context context) {
        boolean on = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(STATE_KEY, false);
        Intent intent = new Intent(context, FlashlightRevolutionService.class);
        // The tap asks for the opposite of the state shown: a lit widget sends directOFF, a dark
        // one sends directON.
        intent.putExtra(on ? "directOFF" : "directON", true);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.torch_widget);
        views.setImageViewResource(R.id.widget_switch, on ? R.drawable.bt_on : R.drawable.bt_off);
        views.setOnClickPendingIntent(R.id.widget_switch,
                PendingIntent.getService(context, on ? 1 : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The same RemoteViews is applied to every placed widget, so all of them show one state.
        AppWidgetManager.getInstance(context).updateAppWidget(widgetIds(context), views);
    }
}

/*
 * Builds the home-screen widget's view and binds its one button to a click broadcast, which the
 * companion receiver handles to toggle the torch. The two static helpers are shared: the receiver
 * calls them again after each toggle, so the replacement view keeps its click binding.
 */
package com.jallevo.smartflashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProviderSimple extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		RemoteViews widgetSimpleView = new RemoteViews(context.getPackageName(), R.layout.widget_simple);

		widgetSimpleView.setOnClickPendingIntent(R.id.widgetSimpleOnOff, buildButtonPendingIntent(context));

		pushWidgetUpdate(context, widgetSimpleView);
	}

public static PendingIntent buildButtonPendingIntent(Context context) {

	// broadcast sent when the widget button is clicked
	Intent intent = new Intent();
	intent.setAction("com.jallevo.smartflashlight.WIDGET_SIMPLE_ACTION_CLICK");
	// Request code 0 plus FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent instead
	// of creating new ones.
	return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
}

public static void pushWidgetUpdate(Context context, RemoteViews myView) {
	ComponentName myWidget = new ComponentName(context, WidgetProviderSimple.class);
	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	// Updating by ComponentName replaces the view on every placed instance of this widget, which
	// is why onUpdate ignores appWidgetIds.
	manager.updateAppWidget(myWidget, myView);
}
}

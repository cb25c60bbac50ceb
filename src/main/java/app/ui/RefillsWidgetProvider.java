/*
 * Forwards widget lifecycle callbacks to services as intents. Removing single widgets goes to the
 * class in serviceClass with deleteAction, while disabling and updates go to WidgetUpdateService,
 * updates with updateAction. Every start is wrapped, so an IllegalStateException from startService
 * is logged rather than thrown, and the loops go on to the remaining ids.
 */
package app.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import logging.Logger;

public class RefillsWidgetProvider extends AppWidgetProvider {
	/**
	 * These are public and never assigned in this class; onDeleted needs serviceClass and
	 * deleteAction, and onUpdate needs updateAction.
	 */
	public Class<?> serviceClass;
	public String deleteAction;
	public String updateAction;

	@Override
	public final void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// One intent per removed widget, each carrying its id as the standard app widget extra.
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, this.serviceClass);
			intent.setAction(this.deleteAction);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			try {
				context.startService(intent);
			} catch (IllegalStateException e) {
				Logger.info("RefillsWidgetProvider", "onDeleted() error=\"%s\"", e.getLocalizedMessage());
			}
		}
	}

	@Override
	public final void onDisabled(final Context context) {
		super.onDisabled(context);

		// Sent once, when the last widget goes, with a fixed action and no widget id.
		Intent intent = new Intent(context, WidgetUpdateService.class);
		intent.setAction("jp.co.gartalin.refills.action.REFILLS_WIDGET_UPDATE_DISABLED");
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			Logger.info("RefillsWidgetProvider", "onDisabled() error=\"%s\"", e.getLocalizedMessage());
		}
	}

	@Override
	public final void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, WidgetUpdateService.class);
			intent.setAction(this.updateAction);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// A per-id data URI makes each widget's intent differ under Intent.filterEquals, not
			// only in its extras.
			intent.setData(Uri.withAppendedPath(Uri.parse("refills_widget://widget/id/"), String.valueOf(appWidgetId)));
			try {
				context.startService(intent);
			} catch (IllegalStateException e) {
				Logger.info("RefillsWidgetProvider", "onUpdate() error=\"%s\"", e.getLocalizedMessage());
			}
		}
	}
}

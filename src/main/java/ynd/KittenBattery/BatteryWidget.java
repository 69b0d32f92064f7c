/*
 * Widget provider that ignores the passed ids and hands every update request to
 * UpdateHelper.DoUpdateWidget with only the context.
 */
package ynd.KittenBattery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class BatteryWidget extends AppWidgetProvider {
	
	public static final String PREFS_NAME="ynd.KittenBattery.BatteryWidget";
	
	@Override
	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds){
		UpdateHelper.DoUpdateWidget(context);
	}
}

package ynd.KittenBattery;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test-side stand-in for the launcher's widget host: Robolectric's shadow ignores
 * updateAppWidget(ComponentName, RemoteViews), the call UpdateHelper makes, so this hands the
 * views on to every placed widget of that provider.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {
	
	@Implementation
	protected void updateAppWidget(ComponentName provider,RemoteViews views){
		updateAppWidget(getAppWidgetIds(provider),views);
	}
}

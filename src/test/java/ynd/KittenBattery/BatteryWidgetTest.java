/*
 * Robolectric tests that drive the widget with a sticky battery broadcast and read pixels from the
 * bitmap the host shows. The battery helper places the widget on first use and later sends update
 * broadcasts to that same id, so each test works with one widget. Style values are written
 * straight into the shared preferences. The settings screen test checks the round trip from seek
 * bars to storage to redrawn pixels.
 */
package ynd.KittenBattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=HostAppWidgetManager.class)
public class BatteryWidgetTest {
	
	/**
	 * Expected ARGB colors with full alpha, so they compare directly with getPixel results.
	 */
	static final int GREEN=0xFF00FF00,YELLOW=0xFFFFFF00,RED=0xFFFF0000,GREY=0xFF888888;
	Application app=RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager host=shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Zero until the first battery call places the widget; after that it is the id that update
	 * broadcasts target.
	 */
	int widget;
	
	/** Sets the sticky battery broadcast and has the host update the widget through the manifest. */
	void battery(int level,int scale,int status){
		// Sent as sticky, so the intent stays retrievable after delivery, when the widget redraws.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL,level)
				.putExtra(BatteryManager.EXTRA_SCALE,scale).putExtra(BatteryManager.EXTRA_STATUS,status));
		if(widget==0)
			widget=host.createWidget(BatteryWidget.class,R.layout.widget);
		else
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,new int[]{widget}));
		// Runs the queued broadcast delivery and main-thread work before any pixels are read.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	Bitmap shown(){
		return ((BitmapDrawable)((ImageView)host.getViewFor(widget)).getDrawable()).getBitmap();
	}
	
	void style(int battery){
		// Also sets the launched flag, because styles only show once it is set, as the first test
		// checks.
		app.getSharedPreferences(BatteryWidget.PREFS_NAME,Context.MODE_PRIVATE).edit().putInt("wasActivityLaunched",1).putInt("WidgetStyle2",battery).commit();
	}
	
	@Test
	public void showsConfigImageThenLevelFill(){
		battery(45,50,BatteryManager.BATTERY_STATUS_DISCHARGING);
		// The flag is not set yet, so the widget still shows a solid image instead of the battery.
		assertEquals(0xFF3050E0,shown().getPixel(0,0));
		style(0);
		battery(45,50,BatteryManager.BATTERY_STATUS_DISCHARGING);
		Bitmap b=shown();
		assertEquals(256,b.getWidth());
		assertEquals(256,b.getHeight());
		// 45 of 50 is 90%, so the green fill reaches x 208 while x 210 is still the dark unfilled
		// body.
		assertEquals(GREEN,b.getPixel(26,190));
		assertEquals(GREEN,b.getPixel(208,190));
		assertEquals(0xFF404040,b.getPixel(210,190));
		boolean text=false;
		// Scans one row of the label for any white pixel instead of matching exact glyphs.
		for(int x=80;x<180;x++)
			text|=b.getPixel(x,170)==0xFFFFFFFF;
		assertTrue("90% is drawn",text);
	}
	
	@Test
	public void fillColorFollowsLevelAndCharging(){
		style(0);
		int off=BatteryManager.BATTERY_STATUS_DISCHARGING,on=BatteryManager.BATTERY_STATUS_CHARGING;
		// Each row is level, status and expected color: green above 66, yellow from 34 to 66, and
		// red at 33 or below unless charging.
		int [][] cases={{67,off,GREEN},{66,off,YELLOW},{34,off,YELLOW},{33,off,RED},{33,on,GREEN}};
		for(int [] c:cases){
			battery(c[0],100,c[1]);
			assertEquals("level "+c[0],c[2],shown().getPixel(30,190));
		}
	}
	
	@Test
	public void ringAndRevealedBattery(){
		style(2);
		battery(25,100,BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Style 2 draws a ring: at 25% the arc pixel is red and a pixel further along stays grey.
		assertEquals(RED,shown().getPixel(96,139));
		assertEquals(GREY,shown().getPixel(45,160));
		style(3);
		battery(50,100,BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Style 3 reveals the battery from the left, so at 50% the left side is yellow and the
		// right is still grey.
		assertEquals(YELLOW,shown().getPixel(60,200));
		assertEquals(GREY,shown().getPixel(200,200));
	}
	
	@Test
	public void tapOpensSettings(){
		battery(45,50,BatteryManager.BATTERY_STATUS_DISCHARGING);
		host.getViewFor(widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the widget view must start the settings activity.
		assertEquals(KittenBatteryActivity.class.getName(),shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void settingsScreenStoresStylesAndRedraws(){
		int [] bars={R.id.cat,R.id.back,R.id.battery,R.id.color};
		int [] values={12,3,2,1};
		battery(45,50,BatteryManager.BATTERY_STATUS_DISCHARGING);
		KittenBatteryActivity screen=Robolectric.setupActivity(KittenBatteryActivity.class);
		SharedPreferences prefs=app.getSharedPreferences(BatteryWidget.PREFS_NAME,Context.MODE_PRIVATE);
		// Opening the screen sets the flag and redraws, so the style 0 battery appears without
		// another broadcast.
		assertEquals(1,prefs.getInt("wasActivityLaunched",0));
		assertEquals(GREEN,shown().getPixel(26,190));
		for(int i=0;i<4;i++)
			((SeekBar)screen.findViewById(bars[i])).setProgress(values[i]);
		// Lets the commits and redraws from each listener run.
		shadowOf(Looper.getMainLooper()).idle();
		for(int i=0;i<4;i++)
			assertEquals(values[i],prefs.getInt("WidgetStyle"+i,-1));
		// Cat 12 moves the ring and the red-tinted plane 35 px lower.
		Bitmap b=shown();
		assertEquals(GREEN,b.getPixel(45,195));
		int plane=b.getPixel(5,245);
		assertTrue(Color.red(plane)>200 && Color.green(plane)<100);
		// A fresh screen must seed each bar from the stored values.
		screen=Robolectric.setupActivity(KittenBatteryActivity.class);
		for(int i=0;i<4;i++)
			assertEquals(values[i],((SeekBar)screen.findViewById(bars[i])).getProgress());
	}
}

/*
 * Draws a battery widget image from the current charge and the style choices saved in shared
 * preferences, then pushes it to the home screen. DoUpdateWidget reads the battery state as a
 * percentage and passes it to UpdateWidget. UpdateWidget first calls UpdateValues to refresh the
 * cached bitmaps, then shows either the config image or the picture built by Redraw. Decoded
 * bitmaps and the selected indices live in static fields shared across calls, so a resource is
 * decoded again only when its saved index differs from the cached one. UpdateValues must run
 * before Redraw, which reads those fields.
 */
package ynd.KittenBattery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.RemoteViews;

public class UpdateHelper {
	
	private static Bitmap batteryPlane;
	private static Bitmap batteryCatBG,batteryCatFG;
	private static Bitmap batteryBitmap;
	private static Bitmap batteryShineBitmap;
	private static Bitmap configBitmap;
	/**
	 * Tint palette indexed by saved element 3; UpdateColor does no range check, so a saved index
	 * outside 0 to 15 throws.
	 */
	private static int [] colorRep={0xFFFFFFFF,0xFFFF5555,0xFFFFBB54,0xFFDDFF54,0xFF76FF54,0xFF54FF98,0xFF54FFFF,0xFF5498FF,0xFF7654FF,0xFFDD54FF,0xFFFF54BB,0xFFCCCCCC,0xFF999999,0xFF666666,0xFF333333,0xFF000000};
		
	
	/**
	 * Indexed by saved element 1, whose loadElem default of 1 selects plane1 rather than empty.
	 */
	public static int [] backs={R.drawable.empty,R.drawable.plane1,R.drawable.plane2,R.drawable.plane3,R.drawable.plane4,R.drawable.plane5,R.drawable.plane6,R.drawable.plane7,R.drawable.plane8,R.drawable.plane9,R.drawable.plane10};
	/**
	 * catsBG and catsFG are indexed by the same saved element 0, so both arrays need 17 entries;
	 * an empty slot leaves that cat with a single layer.
	 */
	public static int []catsBG={R.drawable.cat1bg,R.drawable.cat2bg,R.drawable.cat3bg,R.drawable.cat4bg,R.drawable.cat5bg,R.drawable.cat7bg,R.drawable.cat6bg,R.drawable.cat8bg,R.drawable.cat9bg,R.drawable.cat10bg,R.drawable.empty,R.drawable.empty,R.drawable.cat13bg,R.drawable.cat14bg,R.drawable.cat15bg,R.drawable.empty,R.drawable.cat17bg};
	public static int []catsFG={R.drawable.cat1fg,R.drawable.empty,R.drawable.empty,R.drawable.cat4fg,R.drawable.empty,R.drawable.cat7fg,R.drawable.empty,R.drawable.cat8fg,R.drawable.empty,R.drawable.empty,R.drawable.cat11fg,R.drawable.cat12fg,R.drawable.empty,R.drawable.empty,R.drawable.cat15fg,R.drawable.cat16fg,R.drawable.empty};
	/**
	 * battBG and battFG are indexed by saved element 2; Redraw only has gauge branches for 0, 2
	 * and 3.
	 */
	public static int []battBG={R.drawable.battbg1,R.drawable.empty,R.drawable.empty,R.drawable.battbg4};
	public static int []battFG={R.drawable.battfg1,R.drawable.empty,R.drawable.empty,R.drawable.empty};
	/**
	 * -1 never comes back from loadElem, so the first UpdateValues decodes every resource.
	 */
	public static int currentBack=-1;
	public static int currentCat=-1;
	public static int currentBattery=-1;
	private static int currentColor=-1;
	
	public static void DoUpdateWidget(Context ctx){
		 // With a null receiver this registers nothing and returns the last sticky
		 // ACTION_BATTERY_CHANGED intent.
		 Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		 int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		 boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

		 // Get the battery charge level
		 int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		 int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		 // Float math keeps the scaling exact before truncation: level 45 with scale 50 gives 90.
		 int levelPercent = (int)(level * 100.0f / scale);
		 
		 UpdateWidget(ctx,levelPercent,isCharging);
    }
	
	private static void UpdateWidget(Context context,int level,boolean charging){
		// Build the widget update
		UpdateValues(context);
	    RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
	    // Until the activity stores the launched flag, the widget shows the config prompt and
	    // Redraw is skipped.
	    if(!wasActivityLaunched(context))
	    	updateViews.setImageViewBitmap(R.id.valueImage,configBitmap);
	    else
	    	Redraw(updateViews,level,charging);
		try{
			  // Push update for this widget to the home screen
			  ComponentName thisWidget = new ComponentName(context, BatteryWidget.class);
			  AppWidgetManager manager = AppWidgetManager.getInstance(context);
			  // Set up the intent that starts the KittenBatteryActivity, this will be our click handler
			  updateViews.setOnClickPendingIntent(R.id.valueImage, PendingIntent.getActivity(context,0, new Intent(context, KittenBatteryActivity.class), 0));
			  
			  manager.updateAppWidget(thisWidget,updateViews);
		  }catch (Exception e) {
			  Log.e("Widget", "Update Service Failed to Start", e);
		  }
	}
	
	private static void Redraw(RemoteViews inViews,int level,boolean charging){
		Paint paint=new Paint();
		Paint planePaint=new Paint();
		Paint textPaint=new Paint();
		// All drawing below uses coordinates in this transparent 256 by 256 canvas.
		Bitmap myBitmap=Bitmap.createBitmap(256,256,Bitmap.Config.ARGB_8888);
		myBitmap.eraseColor(0x00);
		Canvas bitmapCanvas=new Canvas(myBitmap);
		String str=level+"%";
		int yOffset=0;
		// These cats push the plane, gauge and text lower in the image.
		if(currentCat==12 || currentCat==13 || currentCat==14 || currentCat==16)
			yOffset=35;
		if(currentCat==15)
			yOffset=25;
		if(batteryCatBG!=null)
			bitmapCanvas.drawBitmap(batteryCatBG,null,new Rect(0,0,256,256),null);
		if(batteryPlane!=null){
			// The filter multiplies red, green and blue by currentColor and adds zero, so the
			// white entry leaves the plane unchanged.
			planePaint.setColorFilter(new LightingColorFilter(currentColor,0xFF000000));		
			bitmapCanvas.drawBitmap(batteryPlane,null,new Rect(0,113+yOffset,256,241+yOffset),planePaint);
		}
		if(batteryBitmap!=null){
			paint.setStyle(Style.FILL);
			int color;			
			// Charging is always green; otherwise 67 and up is green, 34 to 66 is yellow, and
			// anything lower is red.
			if(charging || level>66)
				color=0xFF00FF00;
			else if(level>33)
				color=0xFFFFFF00;
			else
				color=0xFFFF0000;
			paint.setColor(color);
			if(currentBattery==0){
				bitmapCanvas.drawBitmap(batteryBitmap,null,new Rect(20,132+yOffset,240,197+yOffset),null);
				// The fill spans up to 204 px, so level 50 puts its right edge at 26 + 102 = 128.
				bitmapCanvas.drawRect(new Rect(26,136+yOffset,(int)(26+204*((float)level/100)),194+yOffset),paint);
				if(batteryShineBitmap!=null)
					bitmapCanvas.drawBitmap(batteryShineBitmap,null,new Rect(26,136+yOffset,230,194+yOffset),null);
			}
			if(currentBattery==2){
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(15f);
				paint.setAntiAlias(true);
				paint.setColor(0xFF888888);
				// A full grey ring is drawn first, then the coloured arc starts at the top (-90)
				// and sweeps clockwise; level 25 sweeps 90 degrees.
				bitmapCanvas.drawArc(new RectF(45, 130+yOffset, 45+60, 190+yOffset), 0, 360, false, paint);
				paint.setColor(color);
				bitmapCanvas.drawArc(new RectF(45, 130+yOffset, 45+60, 190+yOffset), -90, (360f/100f)*level, false, paint);
			}
			if(currentBattery==3){
				float lPerc=level/100f;
				int bitmapWidth=batteryBitmap.getWidth();
				int bitmapHeight=batteryBitmap.getHeight();
				// src1 crops the bitmap to the charged fraction and is tinted over a grey full
				// copy; at level 50 with width 200, source 0..100 maps to 10..129.
				Rect src1=new Rect(0,0,(int)(bitmapWidth*lPerc),bitmapHeight);
				Rect dst1=new Rect(10,120+yOffset,(int)(10+lPerc*238),209+yOffset);
				Rect src2=new Rect(0,0,bitmapWidth,bitmapHeight);
				Rect dst2=new Rect(11,121+yOffset,247,208+yOffset);
				paint.setColorFilter(new LightingColorFilter(0xFF888888,0xFF000000));
				paint.setColor(0xffffffff);
				bitmapCanvas.drawBitmap(batteryBitmap,src2,dst2,paint);
				paint.setColorFilter(new LightingColorFilter(color,0xFF000000));
				bitmapCanvas.drawBitmap(batteryBitmap,src1,dst1,paint);
				paint.setColorFilter(null);
			}
				
		}
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(50);
		textPaint.setShadowLayer(2.0f, 2.0f, 2.0f, 0xff000000);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setStyle(Style.FILL);
		// By default the text is centred at x 130 on baseline 181.5, inside the bar style's
		// rectangle.
		float batSizeCline=20+220/2f;
		float batSizeRline=132+65/2f+17;
		if(currentBattery==2){
			// For the ring style the text moves 50 px right to x 180, clear of the ring at x 45 to
			// 105.
			batSizeCline=20+220/2f+50;
			batSizeRline=132+65/2f+17;
			bitmapCanvas.drawText(str,batSizeCline,batSizeRline+yOffset,textPaint);
		}else if(currentBattery==3){
			textPaint.setTextSize(35);
			batSizeCline=20+220/2f;
			batSizeRline=132+65/2f+2;
			bitmapCanvas.drawText(str,batSizeCline,batSizeRline+yOffset,textPaint);
		}else
			bitmapCanvas.drawText(str,batSizeCline,batSizeRline+yOffset,textPaint);
		
		// The foreground cat layer is drawn last so it sits over the gauge and the text.
		if(batteryCatFG!=null)
			bitmapCanvas.drawBitmap(batteryCatFG,null,new Rect(0,0,256,256),null);
		inViews.setImageViewBitmap(R.id.valueImage,myBitmap);
	}
	
	
	private static void UpdateValues(Context context){
		// Element ids are 0 for cat, 1 for background, 2 for battery style and 3 for colour.
		int ccat=loadElem(0,context);
		int cBck=loadElem(1,context);
		int cBatt=loadElem(2,context);
		int cColor=loadElem(3,context);
		
		// The colour is reapplied on every call because it needs no decoding.
		UpdateColor(context,cColor);
		
		if(ccat!=currentCat){
			UpdateCat(context,ccat);
		}
			
		if(cBck!=currentBack)
			UpdateBackground(context,cBck);
		if(cBatt!=currentBattery)
			UpdateBattery(context,cBatt);
		
		// The cached indices are updated only after any decoding, so the next call compares
		// against what is actually loaded.
		currentCat=ccat;
		currentBack=cBck;
		currentBattery=cBatt;
		// The config image is decoded once and kept for the process lifetime.
		if(configBitmap==null)
			configBitmap=BitmapFactory.decodeResource(context.getResources(),R.drawable.config);
	}
	
	private static void UpdateCat(Context context,int val){
		// Old bitmaps are recycled before being replaced; Redraw runs only after this, so it never
		// draws a recycled one.
		if(batteryCatBG!=null)
			batteryCatBG.recycle();
		if(batteryCatFG!=null)
			batteryCatFG.recycle();
		batteryCatBG=BitmapFactory.decodeResource(context.getResources(),catsBG[val]);
		batteryCatFG=BitmapFactory.decodeResource(context.getResources(),catsFG[val]);
	}
	
	private static void UpdateColor(Context context,int val){
		currentColor=colorRep[val];
	}
	
	private static void UpdateBackground(Context context,int val){
		if(batteryPlane!=null)
			batteryPlane.recycle();
		batteryPlane=BitmapFactory.decodeResource(context.getResources(),backs[val]);
	}
	
	private static void UpdateBattery(Context context,int val){
		if(batteryShineBitmap!=null)
			batteryShineBitmap.recycle();
		if(batteryBitmap!=null)
			batteryBitmap.recycle();
		batteryBitmap=BitmapFactory.decodeResource(context.getResources(),battBG[val]);
		batteryShineBitmap=BitmapFactory.decodeResource(context.getResources(),battFG[val]);
	}
	
	/**
	 * A missing key and a saved -1 both fall back to the default: 1 for background and 0 for every
	 * other element.
	 */
	static int loadElem(int id,Context context){
		SharedPreferences prefs=context.getSharedPreferences(BatteryWidget.PREFS_NAME,Context.MODE_PRIVATE);
		int value=-1;
		if(prefs!=null)
			value=prefs.getInt("WidgetStyle"+id,-1);
		if(value==-1){
			if(id==1)
				value=1;
			else value=0;
		}
		return value;
	}
	
	private static boolean wasActivityLaunched(Context context){
		int value=0;
		SharedPreferences prefs=context.getSharedPreferences(BatteryWidget.PREFS_NAME,Context.MODE_PRIVATE);
		if(prefs!=null)
			value=prefs.getInt("wasActivityLaunched",0);
		// Only a saved value of exactly 1 counts as launched.
		return value==1;
	}
}

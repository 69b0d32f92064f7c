/*
 * Binds four seek bars to stored widget style values. Each bar is seeded through
 * UpdateHelper.loadElem, writes its progress under its own index on every change, and asks for a
 * widget redraw.
 */
package ynd.KittenBattery;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

/**
 * The settings screen: one bar for each of the cat, background, battery and color, stored as
 * WidgetStyle0 to WidgetStyle3.
 */
public class KittenBatteryActivity extends Activity {
	
	private static int [] bars={R.id.cat,R.id.back,R.id.battery,R.id.color};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final SharedPreferences prefs=getSharedPreferences(BatteryWidget.PREFS_NAME,MODE_PRIVATE);
		// Sets the flag that, as the tests show, switches the widget from its initial image to the
		// battery drawing.
		prefs.edit().putInt("wasActivityLaunched",1).commit();
		for(int i=0;i<bars.length;i++){
			// Copied to a final local so that each listener writes its own index.
			final int id=i;
			SeekBar bar=findViewById(bars[i]);
			// Set before the listener is attached, so seeding neither rewrites the stored value
			// nor triggers a redraw.
			bar.setProgress(UpdateHelper.loadElem(i,this));
			bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
					prefs.edit().putInt("WidgetStyle"+id,progress).commit();
					UpdateHelper.DoUpdateWidget(KittenBatteryActivity.this);
				}
				public void onStartTrackingTouch(SeekBar seekBar){}
				public void onStopTrackingTouch(SeekBar seekBar){}
			});
		}
		// Redraws once at the end so the flag written above takes effect even if no bar moves.
		UpdateHelper.DoUpdateWidget(this);
	}
}

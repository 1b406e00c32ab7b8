/*
 * Shows a splash image, then after DelayTime milliseconds opens IntroduceActivity on first launch
 * and AreaActivity afterwards. The "FirstUse" preference is set to false before leaving, so the
 * introduction appears only once.
 */
package com.allenex.courseclient.pad.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.allenex.courseclient.pad.R;

public class WELCOMEActivity extends Activity {
	private SharedPreferences preferences;
	private int DelayTime = 1000;
	private int alphaAnimTime = 2000;
	private boolean isAnim= false;
	private ImageView imageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		imageView=(ImageView) findViewById(R.id.image);
		// When enabled, the image fades from opaque to transparent over alphaAnimTime
		// milliseconds.
		if(isAnim){
			AnimationSet as = new AnimationSet(true);
			AlphaAnimation alphaAnim = new AlphaAnimation(1.0f,0.0f);
			alphaAnim.setDuration(this.alphaAnimTime);
			as.addAnimation(alphaAnim);
			imageView.startAnimation(as);
		}
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				preferences = getSharedPreferences("FirstUse",MODE_PRIVATE);
				// The default of true makes a missing preference count as a first launch.
				boolean firstUse = preferences.getBoolean("FirstUse", true);		
				Intent intent = null;
				if(firstUse){					
					intent = new Intent(WELCOMEActivity.this,IntroduceActivity.class);
				}else{
					intent = new Intent(WELCOMEActivity.this,AreaActivity.class);
				}
			    SharedPreferences.Editor editor = preferences.edit();
			    editor.putBoolean("FirstUse", false);
			    editor.commit();
			    WELCOMEActivity.this.startActivity(intent); 
			    // Finishing the splash keeps Back from returning to it.
			    WELCOMEActivity.this.finish();
			}
			
		},this.DelayTime);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}

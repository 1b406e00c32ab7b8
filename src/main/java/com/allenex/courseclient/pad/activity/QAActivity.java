/*
 * Shows the FAQ layout in landscape with a QANavigationBar titled 常见问题, whose visible left button
 * closes the activity while the right button stays hidden but keeps its space.
 */
package com.allenex.courseclient.pad.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.view.QANavigationBar;

public class QAActivity extends Activity{
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qa);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		QANavigationBar nb = (QANavigationBar) findViewById(R.id.navBar);
		nb.setBarTitle("常见问题");
	    nb.setLeftButtonVisable(View.VISIBLE);
	    nb.setRightButtonVisable(View.INVISIBLE);
	    nb.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		 
	}
	 
}

/*
 * Inflates R.layout.main as the whole screen after the base onCreate has restored any saved state,
 * and keeps no state of its own.
 */
package com.allenex.courseclient.pad.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.allenex.courseclient.pad.R;

/**
 * Area screen: holds AreaFragment, which lists the areas and opens the login dialog.
 */
public class AreaActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}

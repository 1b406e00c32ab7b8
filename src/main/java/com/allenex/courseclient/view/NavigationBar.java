/*
 * Builds a title bar entirely from the navigation styleable attributes: up to two buttons pinned
 * to the left and right edges, and a title centred in the bar. A button is created only when its
 * text or drawable attribute is present, so a layout can leave out either side. No view is kept in
 * a field, so the bar cannot be changed after inflation.
 */
package com.allenex.courseclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;

/**
 * Title bar with an optional left button, a centred title and an optional right button, all
 * given by the navigation attributes.
 */
public class NavigationBar extends RelativeLayout {

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.navigation);
		addButton(context, a.getString(R.styleable.navigation_btn_leftText),
				a.getResourceId(R.styleable.navigation_left_drawable, 0), ALIGN_PARENT_LEFT);
		addButton(context, a.getString(R.styleable.navigation_btn_rightText),
				a.getResourceId(R.styleable.navigation_right_drawable, 0), ALIGN_PARENT_RIGHT);
		TextView title = new TextView(context);
		title.setText(a.getString(R.styleable.navigation_tv_title));
		title.setGravity(Gravity.CENTER);
		a.recycle();
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(title, lp);
	}

	private void addButton(Context context, String text, int drawable, int rule) {
		// An absent string attribute comes back as null and an absent resource as the default 0,
		// so both missing means no button. Text alone gives a default-looking button with that
		// label.
		if (text == null && drawable == 0) {
			return;
		}
		Button button = new Button(context);
		button.setText(text);
		if (drawable != 0) {
			button.setBackgroundResource(drawable);
		}
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(rule);
		lp.addRule(CENTER_VERTICAL);
		addView(button, lp);
	}
}

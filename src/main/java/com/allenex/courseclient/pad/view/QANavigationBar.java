/*
 * Builds a fixed title bar in code. It holds a left button with the close background, a right
 * button with no background and a title text centred in the bar. Both buttons go through
 * addButton, which pins each one to a parent edge and centres it vertically. The buttons are
 * reached only through the visibility setters and getLeftButton, and the title stays empty until
 * setBarTitle is called.
 */
package com.allenex.courseclient.pad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;

/**
 * Title bar of the FAQ screen: a left button, a centred title and a right button.
 */
public class QANavigationBar extends RelativeLayout {

	private Button leftButton;
	private Button rightButton;
	private TextView title;

	public QANavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		leftButton = addButton(context, R.drawable.btn_qaclose, ALIGN_PARENT_LEFT);
		// Passing 0 skips setBackgroundResource, so this button keeps the platform default
		// background.
		rightButton = addButton(context, 0, ALIGN_PARENT_RIGHT);
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(title, lp);
	}

	private Button addButton(Context context, int drawable, int rule) {
		Button button = new Button(context);
		if (drawable != 0) {
			button.setBackgroundResource(drawable);
		}
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(rule);
		lp.addRule(CENTER_VERTICAL);
		addView(button, lp);
		return button;
	}

	public void setBarTitle(String text) {
		title.setText(text);
	}

	public void setLeftButtonVisable(int visibility) {
		leftButton.setVisibility(visibility);
	}

	public void setRightButtonVisable(int visibility) {
		rightButton.setVisibility(visibility);
	}

	public Button getLeftButton() {
		return leftButton;
	}
}

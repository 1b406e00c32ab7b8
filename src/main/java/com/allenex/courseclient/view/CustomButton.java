/*
 * Stacks an image above a label inside a vertical, centred, clickable layout. The background, both
 * images and the label come from the CustomButton styleable attributes. setViewState switches the
 * shown image and the selected state together. The constructor calls it with 0, so the normal
 * image shows before any caller acts.
 */
package com.allenex.courseclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;

/**
 * Tab button of the main screen: an image over a text. State 1 shows the selected image (src_p),
 * state 0 the normal one (src).
 */
public class CustomButton extends LinearLayout {

	private ImageView image;
	private TextView text;
	private Drawable src;
	private Drawable srcPressed;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
		Drawable background = a.getDrawable(R.styleable.CustomButton_backgroundImage);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		src = a.getDrawable(R.styleable.CustomButton_src);
		srcPressed = a.getDrawable(R.styleable.CustomButton_src_p);
		image = new ImageView(context);
		text = new TextView(context);
		text.setText(a.getString(R.styleable.CustomButton_text));
		text.setGravity(Gravity.CENTER);
		a.recycle();
		addView(image);
		addView(text);
		setViewState(0);
	}

	public void setViewState(int state) {
		setSelected(state == 1);
		// Any state other than 1 counts as normal. If src_p was not set, state 1 still shows src
		// while the view is marked selected.
		image.setImageDrawable(state == 1 && srcPressed != null ? srcPressed : src);
	}
}

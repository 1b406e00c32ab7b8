/*
 * Inflates the phone layout through MediaController's package-private constructor, so that layout
 * must contain every view id the parent looks up.
 */
package io.vov.vitamio.widget;

import android.content.Context;

import com.allenex.commom.R;

/**
 * The phone build's controller: the same controls on the phone layout.
 */
public class MediaController4phone extends MediaController {

	public MediaController4phone(Context context) {
		super(context, R.layout.mediacontroller4phone);
	}
}

/*
 * Walks the app's start-up screens in one test. It opens the launcher intent, lets the main looper
 * run, and handles the two screens that wait for input. It then follows each started activity
 * until none is left or the area screen is reached. open builds, sets up and saves each activity,
 * and save renders any view to a PNG numbered by the screen counter, so the files keep the order
 * in which the screens appeared.
 */
package com.allenex.courseclient.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host does: the launcher activity from the manifest, the main looper
 * running, and each activity the app starts followed in turn. Where the app waits for a person,
 * it taps as a new user would (the introduction's start button, the first area). Every screen is
 * saved as a PNG under target/screens. Needs the course server stand-in on the NetWork address
 * (README). Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	private final Application app = RuntimeEnvironment.getApplication();
	private int screen;

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = open(launch);
		// Each pass runs the current activity for a second of looper time and reacts if it is one
		// of the two known screens. It then opens whatever activity was started; when none was
		// started, the walk ends.
		while (activity != null) {
			run(Duration.ofSeconds(1));
			if (activity instanceof com.allenex.courseclient.pad.activity.IntroduceActivity) {
				ViewPager pager = (ViewPager) activity.findViewById(R.id.myviewpager);
				// Moves to the last introduction page, where the start button is, before saving
				// the screen and tapping the button.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				run(Duration.ofMillis(500));
				save(activity.getWindow().getDecorView(), "IntroduceActivity-start-page");
				activity.findViewById(R.id.btnBegin).performClick();
			} else if (activity instanceof com.allenex.courseclient.pad.activity.AreaActivity) {
				ExpandableListView areas = (ExpandableListView) activity.findViewById(R.id.ExpandableListView01);
				// Areas load asynchronously. The loop polls up to 100 times, sleeping 100 ms of
				// real time and advancing the looper by the same amount. It waits at most about 10
				// seconds, then saves whatever has loaded.
				for (int i = 0; i < 100 && (areas.getExpandableListAdapter() == null
						|| areas.getExpandableListAdapter().getGroupCount() == 0); i++) {
					Thread.sleep(100);
					run(Duration.ofMillis(100));
				}
				save(activity.getWindow().getDecorView(), "AreaActivity-loaded");
				if (areas.getExpandableListAdapter() != null) {
					// Taps the last visible row, as a new user choosing an area would, and saves a
					// dialog if that tap opened one; the walk always ends at this screen.
					areas.performItemClick(areas.getChildAt(areas.getChildCount() - 1), areas.getChildCount() - 1, 0);
					run(Duration.ofMillis(500));
					if (ShadowDialog.getLatestDialog() != null) {
						save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "LoginDialogFragment");
					}
				}
				return;
			}
			// getNextStartedActivity consumes the intent, so each started activity is opened once.
			Intent next = shadowOf(app).getNextStartedActivity();
			activity = next == null ? null : open(next);
		}
	}

	private Activity open(Intent intent) throws Exception {
		// The component name in the intent picks the class; setup drives the activity through
		// create, start and resume before it is saved.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		save(activity.getWindow().getDecorView(), type.getSimpleName());
		return activity;
	}

	private void run(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private void save(View view, String name) throws Exception {
		// A view that has not been laid out has zero size, so it is measured at 1280 by 800
		// instead; createBitmap rejects a zero width or height.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth() > 0 ? view.getWidth() : 1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight() > 0 ? view.getHeight() : 800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The counter is increased first, so file numbers start at 1 and follow the order in which
		// screens were saved.
		File file = new File(dir, (++screen) + "-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + screen + ": " + name + " -> " + file.getPath());
	}
}

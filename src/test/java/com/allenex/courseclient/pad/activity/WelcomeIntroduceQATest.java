/*
 * Checks the start-up screens: the welcome screen, the introduction pager and the FAQ screen. The
 * splash helper builds the welcome activity, runs one second of main-looper time, and returns the
 * activity it started after finishing. Calling it twice in one test shows that the first launch
 * changes where later launches go. The introduction test checks the page count, that the dot row
 * follows the current page by drawable resource, and that the begin button leads on. The FAQ test
 * checks the fixed landscape orientation and that the navigation bar's left button closes the
 * screen.
 */
package com.allenex.courseclient.pad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.allenex.courseclient.pad.R;
import com.allenex.courseclient.pad.view.QANavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeIntroduceQATest {

	private Intent splash() {
		WELCOMEActivity welcome = Robolectric.buildActivity(WELCOMEActivity.class).setup().get();
		// One second of looper time is enough for the welcome screen's delayed hand-off to run,
		// after which it must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(welcome.isFinishing());
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void splashOpensIntroductionOnFirstRunThenAreas() {
		assertEquals(IntroduceActivity.class.getName(), splash().getComponent().getClassName());
		// The second launch in the same test goes straight to areas, because the first launch's
		// run is remembered.
		assertEquals(AreaActivity.class.getName(), splash().getComponent().getClassName());
	}

	@Test
	public void introductionHasSixHelpPagesAndStartPageWithFollowingDots() {
		IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.myviewpager);
		LinearLayout dots = (LinearLayout) intro.findViewById(R.id.mybottomviewgroup);
		// Seven pages: six help pages plus the start page, with one dot for each page.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(7, dots.getChildCount());
		pager.setCurrentItem(6);
		Drawable focused = RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.page_indicator_focused);
		// Drawables loaded separately are different objects, so the dots are compared by the
		// resource id each background was created from. Dot 6 is focused after moving to the last
		// page, and dot 0 is not.
		assertEquals(shadowOf(focused).getCreatedFromResId(), shadowOf(dots.getChildAt(6).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.page_indicator_unfocused, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		intro.findViewById(R.id.btnBegin).performClick();
		assertEquals(AreaActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void faqIsLandscapeAndLeftButtonCloses() {
		QAActivity qa = Robolectric.buildActivity(QAActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, qa.getRequestedOrientation());
		QANavigationBar bar = (QANavigationBar) qa.findViewById(R.id.navBar);
		bar.getLeftButton().performClick();
		assertTrue(qa.isFinishing());
	}
}

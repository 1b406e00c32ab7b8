/*
 * Builds a swipeable introduction of up to six help pages followed by a final page whose button
 * opens AreaActivity and closes this screen. Each help page pairs a drawable named help1 to help6
 * with the strings helpNbig and helpNsmall, found by reflection. The exact screen width chooses
 * between two page builders and sets the size of the dot indicators. One dot is made per page once
 * all pages are collected, and the page-change listener keeps the dot at the selected index
 * focused. MyPagerAdapter serves pages from the shared mPageViews list.
 */
package com.allenex.courseclient.pad.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenex.courseclient.pad.R;
import com.allenex.util.CommonUtils;
import com.allenex.util.LayoutManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class IntroduceActivity extends Activity {
	View mView;
	private Button btnBegin;
	private ViewPager mViewPager;
	LinearLayout mLinearLayout;
	LayoutInflater mInflater;
	private ArrayList<View> mPageViews;// 需要滑动的页卡
	private ImageView[] mImageViews;// 一组小圆点
	private ImageView mImageView;
	private ImageView mImageView2;
	private InputStream is;
	private TextView helpbigtext;
	private TextView helpsmalltext;
	/**
	 * view, mImageView2, helpbigtext and helpsmalltext are overwritten on every loop pass; only
	 * mPageViews keeps each page that was built.
	 */
	private View view;
	/**
	 * Used for reflective lookup alongside R.drawable, so each help page needs string fields named
	 * help{i}big and help{i}small.
	 */
	Class string = R.string.class;
	/**
	 * Shared by every decode. fit2048Screen sets inSampleSize to 0, which BitmapFactory treats
	 * like 1, so images decode at full size.
	 */
	BitmapFactory.Options opt = new BitmapFactory.Options();
	private String tag = "IntroduceActivity";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the setContentView call further down, since window features cannot be
		// requested once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInflater = getLayoutInflater();
		mPageViews = new ArrayList<View>();
		Class help = R.drawable.class;
		/** 屏幕尺寸自适应 */
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		CommonUtils.log(tag, String.valueOf(width));
		// Only a width of exactly 2048 pixels takes the large variant; every other width, 1280
		// included, uses fit1024Screen.
		if (2048 == width) {
			fit2048Screen(help);
		} else {
			fit1024Screen(help);
		}
		// Added after the help pages, so the begin page is always last; with all six help pages
		// loaded the list holds seven views.
		View view3 = mInflater.inflate(R.layout.view_03, null);
		mPageViews.add(view3);
		btnBegin = (Button) view3.findViewById(R.id.btnBegin);
		btnBegin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IntroduceActivity.this,
						AreaActivity.class);
				startActivity(intent);
				// finish removes the introduction from the back stack, so Back from AreaActivity
				// does not return here.
				finish();
			}
		});
		// Sized only now, after every page is added, so there is one dot per page, for example
		// seven dots for six help pages plus the begin page.
		mImageViews = new ImageView[mPageViews.size()];
		mView = mInflater.inflate(R.layout.activity_introduce, null);
		mViewPager = (ViewPager) mView.findViewById(R.id.myviewpager);
		mLinearLayout = (LinearLayout) mView
				.findViewById(R.id.mybottomviewgroup);

		for (int i = 0; i < mImageViews.length; i++) {
			mImageView = new ImageView(this);
			// Replaced below by lp, whose size depends on the width: 20 px dots with 15 px side
			// margins at 2048, 15 px with 10 px margins at 1280, otherwise 10 px with 10 px
			// margins.
			mImageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (2048 == width) {
				lp.height = 20;
				lp.width = 20;
				lp.setMargins(15, 0, 15, 0);
			} else if (1280 == width) {
				lp.height = 15;
				lp.width = 15;
				lp.setMargins(10, 0, 10, 0);
			} else {
				lp.height = 10;
				lp.width = 10;
				lp.setMargins(10, 0, 10, 0);
			}
			mImageView.setLayoutParams(lp);

			// Dot 0 starts focused because the pager opens on page 0.
			if (i == 0) {
				mImageView
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				mImageView
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
			mImageViews[i] = mImageView;

			mLinearLayout.addView(mImageViews[i]);
		}
		setContentView(mView);

		// Of the listener's three callbacks, only onPageSelected does any work.
		mViewPager.setAdapter(new MyPagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Every dot is repainted on each selection: selecting page 2 of 7 focuses dot 2
				// and unfocuses the other six.
				for (int i = 0; i < mImageViews.length; i++) {
					if (i == arg0) {
						mImageViews[i]
								.setBackgroundResource(R.drawable.page_indicator_focused);
					} else {
						mImageViews[i]
								.setBackgroundResource(R.drawable.page_indicator_unfocused);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * 非2048分辨率适配
	 * 
	 * @param help
	 */
	private void fit1024Screen(Class help) {
		// i runs from 1 to 6. A failed lookup or decode jumps to the catch, and because the page
		// is added only as the last step, that page is skipped and the pager has one page fewer.
		for (int i = 1; i < 7; i++) {
			Log.i(tag, String.valueOf(i));
			try {
				view = mInflater.inflate(R.layout.introduce_view, null);
				mImageView2 = (ImageView) view.findViewById(R.id.image2);
				helpbigtext = (TextView) view.findViewById(R.id.helpbigtext);
				helpsmalltext = (TextView) view
						.findViewById(R.id.helpsmalltext);
				Field field = help.getField("help" + i);
				// The field is static, so the object passed to getInt is ignored and the value
				// returned is the resource id itself.
				int r_id = field.getInt(field.getName());
				is = getResources().openRawResource(r_id);
				ViewGroup.LayoutParams layoutParams = mImageView2
						.getLayoutParams();
				// On this path the image view is fixed at 600 by 460 pixels, whatever the size of
				// the bitmap.
				layoutParams.width = 600;
				layoutParams.height = 460;
				mImageView2.setLayoutParams(layoutParams);
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
				is.close();
				mImageView2.setImageBitmap(bitmap);
				field = string.getField("help" + i + "big");
				helpbigtext.setText(getString(field.getInt(field.getName())));
				field = string.getField("help" + i + "small");
				helpsmalltext.setText(getString(field.getInt(field.getName())));
				mPageViews.add(view);
			} catch (Exception e) {
				Log.e("ERROR", "PICTURE NOT　FOUND！");
			}

		}
	}

	/**
	 * 2048分辨率适配
	 * 
	 * @param help
	 */
	private void fit2048Screen(Class help) {
		for (int i = 1; i < 7; i++) {
			Log.i(tag, String.valueOf(i));
			try {
				view = mInflater.inflate(R.layout.introduce_view, null);
				mImageView2 = (ImageView) view.findViewById(R.id.image2);
				helpbigtext = (TextView) view.findViewById(R.id.helpbigtext);
				helpsmalltext = (TextView) view
						.findViewById(R.id.helpsmalltext);
				// LayoutManager.dip2px converts the sizes from dp to pixels and they are then set
				// in pixel units, so 24 and 14 act as dp values.
				helpbigtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.dip2px(IntroduceActivity.this, 24f));
				helpsmalltext.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.dip2px(IntroduceActivity.this, 14f));
				Field field = help.getField("help" + i);
				int r_id = field.getInt(field.getName());
				is = getResources().openRawResource(r_id);
				opt.inSampleSize = 0;
				// MATRIX with the default identity matrix draws the bitmap at its own pixel size
				// from the top-left corner, with no scaling to the view.
				mImageView2.setScaleType(ImageView.ScaleType.MATRIX);
				mImageView2.setImageBitmap(BitmapFactory.decodeStream(is, null, opt));
				is.close();
				field = string.getField("help" + i + "big");
				helpbigtext.setText(getString(field.getInt(field.getName())));
				field = string.getField("help" + i + "small");
				helpsmalltext.setText(getString(field.getInt(field.getName())));
				mPageViews.add(view);
			} catch (Exception e) {
				Log.e("ERROR", "PICTURE NOT　FOUND！");
			}

		}
	}

	class MyPagerAdapter extends PagerAdapter {

		/**
		 * 是否将显示的ITEM和缓存的item关联起来,这个函数必须实现.
		 * 
		 * @param arg0
		 *            Page通过 ViewPager.addView 添加.
		 * @param arg1
		 *            从 {@link #instantiateItem} 返回的键值.
		 * @return 如果Page视图是指从指定的associated key,返回true.
		 */
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The identity check works because instantiateItem returns the page view itself as the
			// key.
			return arg0 == arg1;
		}

		/**
		 * 此函数用于决定Page视图是否可以响应UI更新. 每当ViewPager.dataSetChanged()
		 * 函数执行时触发这个函数, 如果Page视图未通过此方法指定的ViewPager.POSITION_UNCHANGED
		 * 改变位置信息,发生变化的Page视图将会重新加载.
		 * 如果指定位置改变了Page视图,这个page视图将通过destroyItem(View,int,Object)
		 * 函数销毁并重新加载.
		 * 
		 * @param object
		 *            需要定位的Page视图.
		 * @return 如果对应的Page视图位置未发生变化, 返回 "ViewPager.POSITION_UNCHANGED" 如果在ViewPager中没有Page视图对象, 返回
		 *         "ViewPager.POSITION_NONE".
		 */
		@Override
		public int getItemPosition(Object object) {
			// The base class returns POSITION_UNCHANGED, so pages are never reloaded when the data
			// set changes.
			return super.getItemPosition(object);
		}

		/**
		 * 获取当前窗体界面数 每次ViewPager.dataSetChanged()函数被调用都会触发此函数.
		 * 
		 * @return 返回窗口数.
		 */
		public int getCount() {
			// The count is read live from mPageViews, which is complete before the adapter is
			// attached.
			return mPageViews.size();
		}

		/**
		 * 从ViewPager对象中移出指定位置的Page视图
		 * 
		 * @param collect
		 *            Page视图的容器
		 * @param arg1
		 *            需要移出的Page视图位置
		 * @param arg2
		 *            需要移出的Page视图.
		 */
		public void destroyItem(View collect, int arg1, Object arg2) {
			((ViewPager) collect).removeView(mPageViews.get(arg1));
		}

		/**
		 * 当Page视图创建时需要调用此函数. 此函数内部处理Page视图的创建
		 * 
		 * @param arg0
		 *            Page视图的容器
		 * @param arg1
		 *            需要创建的Page视图显示位置
		 * @return 返回当前item.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mPageViews.get(arg1));
			// Views come from the prebuilt list rather than being inflated. destroyItem only
			// detaches a view from the pager, so the same instance can be added again here later.
			return mPageViews.get(arg1);
		}

		/**
		 * 为Page视图提供状态信息.
		 */
		public Parcelable saveState() {
			// Nothing is saved, so the pager has no adapter state to restore.
			return null;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * 开始更新Page视图内容.
		 */
		public void startUpdate(View pagerView) {
		}

		/**
		 * 完成更新Page视图内容.
		 */
		public void finishUpdate(View arg0) {

		}

	}
}

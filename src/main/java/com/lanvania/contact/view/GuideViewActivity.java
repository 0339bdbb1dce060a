/*
 * Inflates four guide pages and shows them in a ViewPager. Its adapter uses each page view as its
 * own key. One dot per page tracks the selected page. The button on the fourth page starts
 * TabHostActivity and finishes this activity, so back does not return to the guide.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次进入时的引导页：四页左右滑动，最后一页的按钮进入 TabHostActivity。
 */
public class GuideViewActivity extends Activity {
	private Context context = this;
	private ViewPager guidePages;
	/** 页面下方的圆点 */
	private LinearLayout viewGroup;
	private List<View> pageViews;
	private TextView[] dots;
	private Button goBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_guide_page);

		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		// Inflated with no parent, so the layout params of each XML root are dropped.
		pageViews.add(inflater.inflate(R.layout.first_page, null));
		pageViews.add(inflater.inflate(R.layout.second_page, null));
		pageViews.add(inflater.inflate(R.layout.third_page, null));
		pageViews.add(inflater.inflate(R.layout.fourth_page, null));

		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		// One dot per page, so a page added above also gets its dot.
		dots = new TextView[pageViews.size()];
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new TextView(context);
			dots[i].setText("●");
			dots[i].setPadding(8, 0, 8, 0);
			viewGroup.addView(dots[i]);
		}
		// The pager opens on page 0 without calling onPageSelected, so the first dot is lit here.
		selectDot(0);

		// Index 3 is fourth_page. The button is looked up in that page's view, because the page is
		// not yet in the activity's view tree.
		goBtn = (Button) pageViews.get(3).findViewById(R.id.first_go_btn);
		goBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, TabHostActivity.class));
				finish();
			}
		});

		guidePages = (ViewPager) findViewById(R.id.guidePages);
		guidePages.setAdapter(new GuidePageAdapter());
		guidePages.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	private void selectDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setTextColor(i == position ? Color.WHITE : Color.GRAY);
		}
	}

	/**
	 * 每页的 View 就是它的 key
	 */
	class GuidePageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough, because instantiateItem returns the page view itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object arg2) {
			((ViewPager) container).removeView(pageViews.get(position));
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

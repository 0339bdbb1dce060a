package com.lanvania.contact.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pull-to-refresh list and the letter bar. */
public class ListWidgetsTest extends JobTestBase {

	@Test
	public void longPullRefreshesAndFooterLoadsOnlyWhenEnabled() {
		XListView list = new XListView(app);
		list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, Arrays.asList("甲", "乙", "丙")));
		final int[] calls = new int[2];
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				calls[0]++;
			}

			public void onLoadMore() {
				calls[1]++;
			}
		});
		pull(list, 60); // half of it goes to the header: short of its height
		assertEquals(0, calls[0]);
		pull(list, 200);
		assertEquals(1, calls[0]);

		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		View footer = adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		assertEquals(0, calls[1]);
		list.setPullLoadEnable(true);
		footer.performClick();
		footer.performClick(); // still loading
		assertEquals(1, calls[1]);
		list.stopLoadMore();
		footer.performClick();
		assertEquals(2, calls[1]);
	}

	@Test
	public void touchingTheBarGivesTheLetterAtThatHeight() {
		MyLetterListView bar = new MyLetterListView(app);
		int h = 10 * MyLetterListView.LETTERS.length;
		bar.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 30, h);
		List<String> got = new ArrayList<String>();
		bar.setOnTouchingLetterChangedListener(got::add);

		touch(bar, MotionEvent.ACTION_DOWN, 5);
		touch(bar, MotionEvent.ACTION_MOVE, 25);
		touch(bar, MotionEvent.ACTION_MOVE, 28); // same letter again: no call
		touch(bar, MotionEvent.ACTION_UP, 28);
		touch(bar, MotionEvent.ACTION_DOWN, h - 5);
		assertEquals(Arrays.asList("#", "B", "Z"), got);
	}

	private static void pull(View list, int by) {
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 10 + by);
		touch(list, MotionEvent.ACTION_UP, 10 + by);
	}

	private static void touch(View view, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}
}

/*
 * Checks the custom list widgets by feeding them synthetic touch events and by calling the
 * adapters' getView directly. XListView is pulled with a down, move and up sequence while its
 * listener counts refresh and load calls. MyLetterListView is laid out at a known height, so each
 * touch height maps to one letter. Three adapters are each given a recycled row, to check that
 * nothing from the previous contact stays on it.
 */
package com.lanvania.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.ui.adapter.PersonListAdapter;
import com.lanvania.contact.ui.adapter.SearchFriendsListAdapter;
import com.lanvania.contact.ui.adapter.TrendsLinkManListAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The pull-to-refresh list and the letter bar. */
public class ListWidgetsTest extends JobTestBase {

	@Test
	public void longPullRefreshesAndFooterLoadsOnlyWhenEnabled() {
		XListView list = new XListView(app);
		list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, Arrays.asList("甲", "乙", "丙")));
		// The counters live in an array so the anonymous listener can change them.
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
		// A 200-pixel pull moves the header 100, enough to fire one refresh.
		pull(list, 200);
		assertEquals(1, calls[0]);

		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last item of the HeaderViewListAdapter that wraps the list's adapter.
		View footer = adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
		// Load-more is off until enabled, so this click does nothing.
		footer.performClick();
		assertEquals(0, calls[1]);
		list.setPullLoadEnable(true);
		footer.performClick();
		footer.performClick(); // still loading
		assertEquals(1, calls[1]);
		// stopLoadMore ends the loading state, so the next click loads again.
		list.stopLoadMore();
		footer.performClick();
		assertEquals(2, calls[1]);
	}

	@Test
	public void touchingTheBarGivesTheLetterAtThatHeight() {
		MyLetterListView bar = new MyLetterListView(app);
		// Ten pixels per letter, so a touch at height y selects letter index y / 10.
		int h = 10 * MyLetterListView.LETTERS.length;
		bar.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 30, h);
		List<String> got = new ArrayList<String>();
		bar.setOnTouchingLetterChangedListener(got::add);

		// y 5 gives index 0, "#", and y 25 gives index 2, "B". y 28 is also index 2, so there is
		// no second call. After the lift, h - 5 gives the last index, "Z".
		touch(bar, MotionEvent.ACTION_DOWN, 5);
		touch(bar, MotionEvent.ACTION_MOVE, 25);
		touch(bar, MotionEvent.ACTION_MOVE, 28); // same letter again: no call
		touch(bar, MotionEvent.ACTION_UP, 28);
		touch(bar, MotionEvent.ACTION_DOWN, h - 5);
		assertEquals(Arrays.asList("#", "B", "Z"), got);
	}

	@Test
	public void recycledRowsShowOnlyTheirOwnContact() {
		List<HashMap<String, Object>> people = new ArrayList<HashMap<String, Object>>();
		for (String name : new String[] { "amy", "ann", "bob" }) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("name", name);
			m.put("first", name);
			people.add(m);
		}
		PersonListAdapter persons = new PersonListAdapter(app, people);
		View row = persons.getView(0, null, null);
		// amy starts the A group, so its row shows the letter header.
		assertEquals("A", text(row, R.id.alpha));
		assertEquals(View.VISIBLE, row.findViewById(R.id.alpha).getVisibility());
		// ann shares A with amy, so the header hides. bob starts B, so the same recycled row must
		// show the header again.
		assertEquals(View.GONE, persons.getView(1, row, null).findViewById(R.id.alpha).getVisibility());
		assertEquals(View.VISIBLE, persons.getView(2, row, null).findViewById(R.id.alpha).getVisibility());

		List<LinkMan> men = Arrays.asList(man("http://tp.example/1.jpg", "2012-10-01 09:00:00"), man("", null));
		SearchFriendsListAdapter found = new SearchFriendsListAdapter(app, men);
		row = found.getView(0, null, null);
		ImageView avatar = row.findViewById(R.id.rli_thumb_img);
		avatar.setImageDrawable(new ColorDrawable()); // the first contact's avatar has arrived
		found.getView(1, row, null);
		// The second contact has an empty avatar URL, so reusing the row must clear the earlier
		// image.
		assertNull(avatar.getDrawable());

		TrendsLinkManListAdapter trends = new TrendsLinkManListAdapter(app, men, null);
		row = trends.getView(0, null, null);
		assertEquals("帖子", text(row, R.id.trends_info_tv));
		trends.getView(1, row, null);
		// With no post time the row shows neither date nor text, even though the Status carries
		// text.
		assertEquals("", text(row, R.id.trends_date_tv) + text(row, R.id.trends_info_tv));
	}

	/**
	 * The LinkMen differ only in avatar and post time; all share the text 帖子 and one name.
	 */
	private static LinkMan man(String avatar, String postedAt) {
		User u = new User();
		u.setAvatar_large(avatar);
		Status s = new Status();
		s.setCreated_at(postedAt);
		s.setText("帖子");
		Relation r = new Relation();
		r.setContact_name("某人");
		return new LinkMan(u, s, r);
	}

	private static void pull(View list, int by) {
		// The pull starts at y 10, so by is the whole drag distance.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 10 + by);
		touch(list, MotionEvent.ACTION_UP, 10 + by);
	}

	private static void touch(View view, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Built with x 10 and no meta state. It goes straight to onTouchEvent, bypassing dispatch
		// and any interception, and is then recycled.
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}
}

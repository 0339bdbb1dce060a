/*
 * Checks the launch screen: what it shows and prepares on first start, a sign-in that stores the
 * account and goes to the guide, the next launch going straight to the tabs with the kept token,
 * and the offline case ending at a toast.
 */
package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.utils.SharedPreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import standin.WeiboService;

/** App start, sign-in. */
public class StartJobsTest extends JobTestBase {

	@Test
	public void startShowsLoginAndVersionAndPreparesFolders() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		assertEquals(View.VISIBLE, start.findViewById(R.id.sina_weibo_login_btn).getVisibility());
		assertEquals("知己知彼 Android 1.0", text(start, R.id.versionTex));
		// Start prepares the picture file with content and the image folder under the storage
		// path, and loads both app bitmaps.
		assertTrue(new File(Setting.SDPATH + Setting.WEIBO_PICTURE_DIR_PATH + Setting.WEIBO_LONG_IMAGE_NAME).length() > 0);
		assertTrue(new File(Setting.SDPATH + Setting.WEIBO_IMAGE_DIR_PATH).isDirectory());
		assertNotNull(MyContactsApp.mPhotoBitmap);
		assertNotNull(MyContactsApp.mWeiboPBitmap);
	}

	@Test
	public void signInGoesToGuideFirstThenToTabs() {
		weiboUser(1, "我自己", "", "m", "上海", "");
		WeiboService.signIn(1);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.sina_weibo_login_btn).performClick();

		// A successful sign-in shows a toast, stores uid 1 and keeps a valid token.
		assertEquals("认证成功", toast());
		assertEquals("1", SharedPreUtils.getUid(app));
		assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());
		follow(start, GuideViewActivity.class);

		// The next launch finds the kept token and goes on by itself, now to the tabs.
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.sina_weibo_login_btn).getVisibility());
		waitFor("the tabs", () -> again.isFinishing());
		assertEquals(TabHostActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInOfflineShowsToast() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the login press stop at the network-unavailable toast without
		// starting a screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.sina_weibo_login_btn).performClick();
		waitFor("the toast", () -> toast() != null);

		assertEquals("网络不可用！", toast());
		assertNull(shadowOf(start).getNextStartedActivity());
	}
}

/*
 * Base for Robolectric job tests. Before each test it resets WeiboService and registers
 * ContactsProvider under the contacts authority, so app code that reads contacts sees only what
 * the test adds. Its helpers insert raw contacts in one batch, add Weibo users, and write the
 * sign-in state. They also pump the main looper while background threads finish, and pick up the
 * services and activities the app started.
 */
package com.lanvania.contact;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.TextView;

import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.utils.SharedPreUtils;
import com.weibo.sdk.android.Oauth2AccessToken;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.WeiboService;

/**
 * What every job test shares: the phone's contacts provider registered, an empty Weibo service,
 * and ways to put data in, sign in, and wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected Application app;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		// Reset first, so accounts and tokens from an earlier test do not carry over.
		WeiboService.reset();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a phone contact with its numbers ("1..." digits) and e-mail addresses (with "@"). */
	protected void contact(String name, String... phonesAndEmails) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact comes first. Later rows point to its id through back reference 0, the
		// index of this operation.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String s : phonesAndEmails) {
			boolean mail = s.contains("@");
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, mail ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE)
					.withValue(mail ? Email.ADDRESS : Phone.NUMBER, s).build());
		}
		// All rows go in one applyBatch, so the back references resolve within it.
		app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** A Weibo account. */
	protected void weiboUser(long id, String name, String remark, String gender, String location, String description) {
		// The last two fields are passed empty.
		WeiboService.addUser(id, name, remark, gender, location, description, "", "");
	}

	/** What a finished sign-in leaves behind (StartActivity's AuthDialogListener keeps the same). */
	protected void signIn(long uid) {
		// The token is kept both by AccessTokenKeeper and in the sign-in preferences, together
		// with the uid as text.
		String token = WeiboService.signIn(uid);
		// WeiboService.TOKEN_LIFE, as text, is the expiry given to the token.
		AccessTokenKeeper.keepAccessToken(app, new Oauth2AccessToken(token, String.valueOf(WeiboService.TOKEN_LIFE)));
		SharedPreUtils.putToken(app, token);
		SharedPreUtils.putUid(app, String.valueOf(uid));
	}

	/** Runs the main looper until cond holds, while the app's worker threads go on; fails after 10 s. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		// The deadline is wall-clock time, so a worker that never finishes fails the test after 10
		// s.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// idle runs the tasks that workers posted to the main looper, such as toasts and view
			// updates, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				// The short sleep lets worker threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked, so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the service that the app last started, as the phone would, with its intent. */
	protected <T extends Service> T runStartedService(Class<T> cls) {
		Intent intent;
		// Started services are taken off in order, and those of another class are discarded on the
		// way.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (cls.getName().equals(intent.getComponent().getClassName())) {
				// Creates the service, then calls onStartCommand with flags 0 and startId 1.
				return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			}
		}
		fail(cls.getSimpleName() + " was not started");
		// Not reached, since fail throws.
		return null;
	}

	/** The activity that activity started last, built and shown as the phone would. */
	protected static <T extends Activity> T follow(Activity activity, Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so each call checks the next one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + cls.getSimpleName() + " to start, got " + intent);
		}
		// Built from the captured intent, so the new activity sees its extras.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}

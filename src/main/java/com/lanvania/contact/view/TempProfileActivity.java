/*
 * Shows a profile for one contact by combining a relation and user record from DataHelper with the
 * phone's own contact entry. onCreate builds the views and hands the loading to a pool thread.
 * That thread fills the user, relation and person fields and posts message codes to the handler,
 * which updates views on the main thread. The codes are posted in the order SHOWDIALOG,
 * SETUSERPHOTO, SETPERSONINFO, CLOSEDIALOG, so the progress dialog covers the loading and closes
 * after the contact fields are set.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.User;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.umeng.analytics.MobclickAgent;

public class TempProfileActivity extends Activity {

	private final static int SETUSERPHOTO = 1;
	private final static int SHOWDIALOG = 2;
	private final static int CLOSEDIALOG = 3;
	private final static int SETPERSONINFO = 4;
	/**
	 * Dialog id shared by showDialog, removeDialog and onCreateDialog; it differs from the message
	 * codes, which live in another numbering.
	 */
	private static final int DIALOG_KEY = 1100;
	private RelativeLayout transparentRel;
	private static final String TAG = "TempProfileActivity";
	private CheckNetwork online = null;
	private Context context = this;
	private DataHelper dbHelper;
	private User user;
	private Relation relation;
	private ContactsPerson person;
	private ImageDownloader imageDownloader;
	private TextView personName;
	private TextView personTel;
	private TextView personEmail;
	private TextView UserName;
	private ImageView userPhoto;
	private TextView tp_user_name_tex;
	private TextView tp_user_location_tex;
	private TextView tp_user_describe_tex;
	private String[] phoneNumItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_profile);

		online = new CheckNetwork(context);

		dbHelper = new DataHelper(context);

		imageDownloader = ImageDownloader.getInstance(context);

		initUi();

		// Database and contact lookups run off the main thread, and results reach the views only
		// through handler messages.
		ThreadPoolUtils.execute(new MyRunnable());

	}

	private class MyRunnable implements Runnable {

		@Override
		public void run() {
			handler.sendEmptyMessage(SHOWDIALOG);
			// The relation is looked up by the "Contact_id" extra of the launching intent, then
			// the user by that relation's site uid.
			String contactId = getIntent().getStringExtra("Contact_id");
			relation = dbHelper.getRelByContactId(contactId);
			user = dbHelper.getUserByUid(String.valueOf(relation.getSite_uid()));
			// Sent only after the user field is assigned, because the handler reads that field
			// later on the main thread.
			handler.sendEmptyMessage(SETUSERPHOTO);
			// 获取联系人信息
			person = ContactsPersonUtils.getContactInfoById(context,
					relation.getContact_id());
			handler.sendEmptyMessage(SETPERSONINFO);
			// Messages from one thread are handled in order, so the dialog is removed only after
			// SETPERSONINFO has filled the contact fields.
			handler.sendEmptyMessage(CLOSEDIALOG);

		}

	}

	private Button backBtn;
	
	/**
	 * 初始化UI
	 */
	private void initUi() {
		
		transparentRel = (RelativeLayout) findViewById(R.id.tp_transparent_rel);
		// An alpha of 70 out of 255 makes the background mostly transparent.
		transparentRel.getBackground().setAlpha(70);

		personName = (TextView) findViewById(R.id.tp_person_name_tx);
		personTel = (TextView) findViewById(R.id.tp_person_tel_tex);
		personEmail = (TextView) findViewById(R.id.tp_person_email_tex);

		UserName = (TextView) findViewById(R.id.tp_uname_tx);
		userPhoto = (ImageView) findViewById(R.id.tp_user_photo_img);

		tp_user_name_tex = (TextView) findViewById(R.id.tp_user_name_tex);
		tp_user_location_tex = (TextView) findViewById(R.id.tp_user_location_tex);
		tp_user_describe_tex = (TextView) findViewById(R.id.tp_user_describe_tex);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 设置图片的显示
			case SETUSERPHOTO:
				// The avatar is downloaded only when online and the URL is non-null; the text
				// fields below are filled in either case.
				if (online.online() && user.getAvatar_large() != null) {
					imageDownloader.download(user.getAvatar_large(), userPhoto);
				}

				UserName.setText("@" + user.getScreen_name());
				tp_user_name_tex.setText(user.getScreen_name());
				tp_user_location_tex.setText(user.getLocation());
				tp_user_describe_tex.setText(user.getDescription());
				break;
			case SHOWDIALOG:
				showDialog(DIALOG_KEY);

				break;
			case CLOSEDIALOG:
				// removeDialog discards the dialog instance, so a later showDialog calls
				// onCreateDialog again.
				removeDialog(DIALOG_KEY);

				break;
			case SETPERSONINFO:
				personName.setText(person.getName());
				// Phone numbers arrive comma-separated and are shown one per line, e.g. "123,456"
				// becomes two lines.
				personTel.setText(person.getPhone().replace(",", "\n"));
				// Only the first email is shown; an empty list leaves the email view unchanged.
				if (!person.getEmail().isEmpty()) {
					personEmail.setText(person.getEmail().get(0));
				}

				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_KEY returns null, so no dialog is shown.
		ProgressDialog progressDialog = null;
		switch (id) {
		case DIALOG_KEY:
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在加载,请稍候...");
			progressDialog.setIndeterminate(true);
			// Back can dismiss the dialog, but the loading thread keeps running and its messages
			// still update the views.
			progressDialog.setCancelable(true);
			break;
		}
		return progressDialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

}

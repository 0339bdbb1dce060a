/*
 * Prepares the app's storage at startup and creates shared image loaders. First it deletes the
 * app's directory tree on external storage. Then it recreates the avatar, picture and
 * contact-backup directories, and copies a bundled long image when the picture directory is newly
 * made. Finally it configures two FinalBitmap loaders, kept in static fields for use across the
 * app. super.onCreate runs only after all of this.
 */
package com.lanvania.contact.view;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.tsz.afinal.FinalBitmap;

public class MyContactsApp extends Application {
	public static final String CACHE = "/sdcard/RenRenForAndroid/Cache/";
	private static final String TAG = "MyContactsApp";
	private static File sdCardDir = Environment.getExternalStorageDirectory();

	@Override
	public void onCreate() {
		// 应用程序启动之前清除所有信息
		cleanup();

		File iconPath = new File(sdCardDir, Setting.WEIBO_IMAGE_DIR_PATH);
		if (!iconPath.exists()) {
			iconPath.mkdirs();
		}

		File picPath = new File(sdCardDir, Setting.WEIBO_PICTURE_DIR_PATH);
		// The bundled image is copied only when the picture directory did not exist. If the
		// directory exists but the file is missing, nothing is copied.
		if (!picPath.exists()) {
			picPath.mkdirs();

			// This path is built from Setting.SDPATH, not from sdCardDir.
			File imgPath = new File(Setting.SDPATH
					+ Setting.WEIBO_PICTURE_DIR_PATH,
					Setting.WEIBO_LONG_IMAGE_NAME);

			if (!imgPath.exists()) {
				try {
					// 从sd卡搜索不到图片时，从app中取
					InputStream is = getResources().openRawResource(
							R.raw.invite_long_weibo_img);

					FileOutputStream fos = new FileOutputStream(imgPath);
					byte[] buffer = new byte[1024];
					int count = 0;
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}

					fos.close();
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		File backupsPath = new File(sdCardDir, Setting.CONTACTS_BACKUPS_DIR_PATH);
		if (!backupsPath.exists()) {
			backupsPath.mkdirs();
		}

		initPhotoBitmap();

		initPictureBitmap();

		super.onCreate();
	}

	/**
	 * clear the enviroment
	 */
	private void cleanup() {
		Log.i(TAG, "clear the enviroment");

		try {
			File root = new File(sdCardDir, Setting.DIR_NAME);
			if (root.exists()) {
				deleteTree(root);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * delete the directory
	 * 
	 * @param path
	 */
	private void deleteTree(File path) {
		// Deletes depth-first, so each subdirectory is already empty when its own delete is
		// called, and the root is deleted last.
		File files[] = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				deleteTree(f);
			}
			f.delete();
		}
		path.delete();
	}

	public static FinalBitmap mPhotoBitmap = null;

	private void initPhotoBitmap() {
		// 通过FinalBitmap加载过的图片放在/sdcard/iknowingContacts/weibopicture/Cache/
		mPhotoBitmap = new FinalBitmap(this);
		/**
		 * 设置加载图片的线程池大小
		 */
		mPhotoBitmap.configBitmapLoadThreadSize(5);
		// Both loaders use the same disk cache directory.
		mPhotoBitmap.configDiskCachePath("/sdcard/iknowingContacts/weibopicture/Cache/");
		mPhotoBitmap.configLoadfailImage(R.drawable.user_photo);
		mPhotoBitmap.configLoadingImage(R.drawable.user_photo);

		mPhotoBitmap.configMemoryCacheSize(1);
		// init is called only after every config call.
		mPhotoBitmap.init();
	}

	public static FinalBitmap mWeiboPBitmap = null;

	private void initPictureBitmap() {
		// Unlike the photo loader, this one sets only a failure image, not a loading image.
		mWeiboPBitmap = new FinalBitmap(this);
		mWeiboPBitmap.configBitmapLoadThreadSize(5);
		mWeiboPBitmap.configDiskCachePath("/sdcard/iknowingContacts/weibopicture/Cache/");
		mWeiboPBitmap.configLoadfailImage(R.drawable.weibo_picture_no);

		mWeiboPBitmap.configMemoryCacheSize(1);
		mWeiboPBitmap.init();
	}
}

package com.valtara.bloomchina.application;

import android.app.Application;
import android.os.Environment;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.models.User;
import com.valtara.bloomchina.utils.PreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds what the whole app shares: the current user (a visitor has one with an empty token) and
 * the image loader. At start it also puts the district data base where AddNewReceiverActivity
 * opens it.
 */
public class BloomChinaApplication extends Application {

	public static User currentUser;
	public static ImageLoader mImageLoader;
	private static BloomChinaApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		mImageLoader = ImageLoader.getInstance();
		currentUser = PreferenceUtil.getUserInfo(this);
		copyDistrictDB();
	}

	/**
	 * Makes the user the current one and saves it, so it is still logged in at the next start.
	 */
	public static void setUserInfo(User user) {
		currentUser = user;
		PreferenceUtil.saveUserInfo(instance, user);
	}

	// The same path AddNewReceiverActivity.initDB opens
	private void copyDistrictDB() {
		File dbFile = new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/"
				+ "com.valtara.bloomchina" + "/" + "province_city_zone");
		if (dbFile.exists()) return;
		dbFile.getParentFile().mkdirs();
		InputStream in = getResources().openRawResource(R.raw.province_city_zone);
		try {
			OutputStream out = new FileOutputStream(dbFile);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			// No half-written file stays behind, so the next start copies again
			dbFile.delete();
		}
	}
}

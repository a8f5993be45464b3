/*
 * Stores a first-use flag and the signed-in user's profile in the private shared-preferences file
 * "Bloom-China". saveUserInfo writes eight string keys, getUserInfo reads the same keys back into
 * a new User, and removeUserInfo deletes them, so all three must use matching key names.
 * removeUserInfo leaves the first-use flag in place. Every write uses commit, which blocks until
 * the file is written.
 */
package com.valtara.bloomchina.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtara.bloomchina.models.User;

public class PreferenceUtil {

	public static boolean getIsFirstLogin(Context c) {
		SharedPreferences preference = c.getSharedPreferences("Bloom-China",
				Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reports a first use until updateIsFirstLogin has
		// run.
		return preference.getBoolean("first-use", true);
	}

	/**
	 * One-way: nothing here sets the flag back to true.
	 */
	public static void updateIsFirstLogin(Context c) {
		SharedPreferences preference = c.getSharedPreferences("Bloom-China",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putBoolean("first-use",false);
		edit.commit();
	}

	public static void saveUserInfo(Context c, User user) {
		SharedPreferences preference = c.getSharedPreferences("Bloom-China",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString("access-token", user.getAccess_token());
		edit.putString("headview-url", user.getHeadViewURL());
		edit.putString("nick-name", user.getNickname());
		edit.putString("phone-number", user.getPhoneNumber());
		edit.putString("user-name", user.getUserName());
		edit.putString("birthday", user.getBirthday());
		edit.putString("gender", user.getGender());
		edit.putString("userId", user.getUserId());
		edit.commit();
	}

	/**
	 * Never returns null. Missing keys come back as empty strings, so a signed-out state shows up
	 * as a User with blank fields rather than as no User.
	 */
	public static User getUserInfo(Context c) {
		User user = new User();
		SharedPreferences preference = c.getSharedPreferences("Bloom-China",
				Context.MODE_PRIVATE);
		user.setAccess_token(preference.getString("access-token", ""));
		user.setHeadViewURL(preference.getString("headview-url", ""));
		user.setNickname(preference.getString("nick-name", ""));
		user.setPhoneNumber(preference.getString("phone-number", ""));
		user.setUserName(preference.getString("user-name", ""));
		user.setBirthday(preference.getString("birthday", ""));
		user.setGender(preference.getString("gender", ""));
		user.setUserId(preference.getString("userId", ""));
		return user;
	}

	public static void removeUserInfo(Context c) {
		SharedPreferences preference = c.getSharedPreferences("Bloom-China",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.remove("access-token");
		edit.remove("headview-url");
		edit.remove("nick-name");
		edit.remove("phone-number");
		edit.remove("user-name");
		edit.remove("birthday");
		edit.remove("gender");
		edit.remove("userId");
		edit.commit();
	}
}

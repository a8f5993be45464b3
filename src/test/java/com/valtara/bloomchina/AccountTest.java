/*
 * Robolectric tests that drive the personal centre tab of MainActivity and the login, profile
 * editing and settings screens, checking what they show against what the servers at shop.example
 * and api.example answer. The tests share BloomChinaApplication.currentUser and the stored user,
 * and most use their own phone number so their server-side accounts stay apart. personalCentre
 * opens the tab each test starts from. text and label build the strings compared with the screen.
 * sms and post read the servers directly through http, and settle waits until the app's own
 * requests have finished.
 */
package com.valtara.bloomchina;

import static com.valtara.bloomchina.TestSupport.logIn;
import static com.valtara.bloomchina.TestSupport.offline;
import static com.valtara.bloomchina.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.valtara.bloomchina.activities.MainActivity;
import com.valtara.bloomchina.activities.MobileVerifyActivity;
import com.valtara.bloomchina.activities.PersonalInfoEditActivity;
import com.valtara.bloomchina.activities.SystemSettingActivity;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.User;
import com.valtara.bloomchina.utils.PreferenceUtil;
import com.valtara.bloomchina.widgets.TimePicker.WheelView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, personal centre, profile editing and logging out, against the shop server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs the login screen from a bad number through text and voice codes, the service dialog, a
	 * wrong code and two network failures to a good code, then checks the centre shows the new
	 * user.
	 */
	@Test
	public void logsInFromThePersonalCentreWithATextOrVoiceCode() throws Exception {
		String number = "13900005001";
		ActivityController<MainActivity> main = personalCentre();
		main.get().findViewById(R.id.layout_personal_info).performClick();
		Intent loginIntent = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		MobileVerifyActivity login = Robolectric.buildActivity(MobileVerifyActivity.class, loginIntent).setup().get();
		EditText phone = login.findViewById(R.id.edit_phone_number);
		Button send = login.findViewById(R.id.btn_send_verify_code);

		Dialog before = ShadowDialog.getLatestDialog();
		// Ten digits, one short of the eleven-digit number, are refused before any request: a
		// toast shows, the button keeps its label and the latest dialog is still the one from
		// before.
		phone.setText("1390000500");
		send.performClick();
		assertEquals("请输入正确的手机号~", ShadowToast.getTextOfLatestToast());
		assertEquals("验证", send.getText().toString());
		assertEquals(before, ShadowDialog.getLatestDialog());

		phone.setText(number);
		send.performClick();
		// The label shows the seconds left before another code can be asked for
		int start = Integer.parseInt(send.getText().toString().replaceAll("\\D", ""));
		assertFalse(send.isClickable());
		// Waiting until the outbox holds a text-channel message confirms the request reached the
		// server before the clock is moved.
		waitFor(() -> "ccp".equals(sms(number).optString("channel")));
		idleSeconds(1);
		// One idle second lowers the label by one; a start of 60 would now read 59.
		assertEquals("重发" + (start - 1) + "s", send.getText().toString());
		// Idling for the whole start value runs the countdown out, which restores the label and
		// makes the button clickable again.
		idleSeconds(start);
		assertEquals("验证", send.getText().toString());
		assertTrue(send.isClickable());

		login.findViewById(R.id.txt_voice_verify).performClick();
		// The voice code restarts the countdown at a fixed 60, shown at once, and goes through its
		// own channel.
		assertEquals("重发60s", send.getText().toString());
		waitFor(() -> "ccpV".equals(sms(number).optString("channel")));
		idleSeconds(1);
		assertEquals("重发59s", send.getText().toString());
		idleSeconds(60);
		assertEquals("验证", send.getText().toString());

		login.findViewById(R.id.txt_contact_us).performClick();
		Dialog service = ShadowDialog.getLatestDialog();
		service.findViewById(R.id.txt_call).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		assertFalse(service.isShowing());

		String code = sms(number).getString("code");
		EditText codeField = login.findViewById(R.id.edit_verify_code);
		// The code actually sent is read from the outbox, and any other six digits is wrong:
		// 000000, or 111111 if 000000 happens to be the real code.
		codeField.setText(code.equals("000000") ? "111111" : "000000");
		login.findViewById(R.id.btn_do_verify).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// With the network down, sending and checking a code each end their dialog and say the request failed
		offline(send::performClick);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
		// The right code is entered before the offline attempt, so this failure can only come from
		// the network.
		codeField.setText(code);
		offline(login.findViewById(R.id.btn_do_verify)::performClick);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// Online, the same code succeeds. The token is then both stored in preferences and set on
		// the current user.
		login.findViewById(R.id.btn_do_verify).performClick();
		waitFor(login::isFinishing);
		User stored = PreferenceUtil.getUserInfo(login);
		assertEquals(number, stored.getPhoneNumber());
		assertFalse(stored.getAccess_token().isEmpty());
		assertEquals(stored.getAccess_token(), BloomChinaApplication.currentUser.getAccess_token());

		// A cancelled result still leaves the centre showing the new user after the restart, so
		// the header does not depend on the result code.
		shadowOf(main.get()).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
		main.restart().resume();
		// The middle four digits are masked, and a new account is named after the last four digits
		// of its number.
		assertEquals("139****5001", text(main.get(), R.id.txt_user_phone));
		assertEquals("用户5001", text(main.get(), R.id.txt_user_name));
	}

	/**
	 * With no one logged in, each entry toasts and opens the login screen. After a login the
	 * labels must carry the counts the server reports.
	 */
	@Test
	public void personalCentreShowsTheVisitorOrTheUserWithTheServersCounts() throws Exception {
		ActivityController<MainActivity> main = personalCentre();
		MainActivity activity = main.get();
		ImageView photo = activity.findViewById(R.id.img_user_photo);
		assertEquals("您还没有登录", text(activity, R.id.txt_user_phone));
		assertEquals(View.GONE, activity.findViewById(R.id.txt_user_name).getVisibility());
		assertEquals(R.drawable.ic_default_headview, shadowOf(photo.getDrawable()).getCreatedFromResId());
		int[] labels = {R.id.txt_my_orders, R.id.txt_my_favourites, R.id.txt_my_contacts, R.id.txt_my_wallet};
		for (int i = 0; i < labels.length; i++) {
			activity.findViewById(labels[i]).performClick();
			// The count covers every toast since the test began, so each click must add exactly
			// one.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals("请先登录~", ShadowToast.getTextOfLatestToast());
			assertEquals(MobileVerifyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(R.id.layout_call_custom_service).performClick();
		Dialog service = ShadowDialog.getLatestDialog();
		assertTrue(service.isShowing());
		service.findViewById(R.id.txt_cancel).performClick();
		assertFalse(service.isShowing());

		activity.findViewById(R.id.layout_personal_info).performClick();
		Intent loginIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MobileVerifyActivity.class.getName(), loginIntent.getComponent().getClassName());
		// Logging in while main is stopped and then returning a result models coming back from the
		// login screen.
		main.pause().stop();
		logIn("13800000000");
		shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
		main.restart().resume();
		assertEquals("花小语", text(activity, R.id.txt_user_name));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_user_name).getVisibility());
		assertEquals("138****0000", text(activity, R.id.txt_user_phone));

		// The labels carry what the server holds now (other tests may change this customer); the avatar is 64 px wide
		String token = "access_token=" + BloomChinaApplication.currentUser.getAccess_token();
		// label leaves out a zero count. Orders are counted as the length of the search result
		// array, while the other three come back as plain numbers.
		String expected = label("我的订单", post("/1.6/order/search", token).getJSONArray("object").length())
				+ label("我的收藏", post("/1.6/commodity/favicon/count", token).getInt("object"))
				+ label("我的联系人", post("/1.6/user/address/count", token).getInt("object"))
				+ label("我的钱包", post("/1.6/coupon/count", token).getInt("object"));
		// All four labels are compared in one string. The avatar check waits for the image
		// loader's rounded drawable, since shownWidth gives -1 until it appears.
		waitFor(() -> expected.equals(text(activity, labels[0]) + text(activity, labels[1]) + text(activity, labels[2])
				+ text(activity, labels[3])) && shownWidth(photo) == 64);

		activity.findViewById(R.id.layout_personal_info).performClick();
		assertEquals(PersonalInfoEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Edits gender, birthday and nickname, and takes an avatar first from the camera and then from
	 * the gallery. It then makes two saves fail, saves for real and checks that the server kept
	 * everything.
	 */
	@Test
	public void editsTheProfileWithAnAvatarFromTheCameraOrTheGallery() throws Exception {
		String number = "13900005002";
		logIn(number);
		ActivityController<MainActivity> main = personalCentre();
		main.get().findViewById(R.id.layout_personal_info).performClick();
		Intent editIntent = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		PersonalInfoEditActivity edit = Robolectric.buildActivity(PersonalInfoEditActivity.class, editIntent).setup().get();
		EditText nickname = edit.findViewById(R.id.edittext_nickname);
		assertEquals("139****5002", text(edit, R.id.txt_phone_number));
		assertEquals(BloomChinaApplication.currentUser.getNickname(), nickname.getText().toString());
		assertEquals("男", text(edit, R.id.txt_gender));
		assertEquals(BloomChinaApplication.currentUser.getBirthday(), text(edit, R.id.txt_birthday));

		edit.findViewById(R.id.layout_gender).performClick();
		// Row 1 is the second gender; confirming closes the popup.
		turn(latestPopup().getContentView().findViewById(R.id.wheelview_gender_choose), 1);
		assertFalse(tapInPopup(R.id.btn_confirm).isShowing());
		assertEquals("女", text(edit, R.id.txt_gender));

		edit.findViewById(R.id.txt_birthday).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// The year wheel starts at 1900, so row 95 is 1995. The month and day rows count from
		// zero, so rows 2 and 7 give 03 and 08.
		turn(picker.findViewById(R.id.year), 1995 - 1900);
		turn(picker.findViewById(R.id.month), 2);
		turn(picker.findViewById(R.id.day), 7);
		picker.findViewById(R.id.btnSubmit).performClick();
		assertEquals("1995-03-08", text(edit, R.id.txt_birthday));
		nickname.setText("小花");
		offline(edit.findViewById(R.id.btn_save_info)::performClick);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// The camera writes its picture at the path it is given
		ImageView logo = edit.findViewById(R.id.img_user_logo);
		edit.findViewById(R.id.layout_user_logo).performClick();
		tapInPopup(R.id.picture_selector_take_photo_btn);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 37 by 23 picture written at the camera's output path must show 37 wide, which proves
		// the camera's file is the one displayed.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 37, 23);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> shownWidth(logo) == 37);

		// The gallery answers a media URI, whose provider gives the file's path and bytes
		File galleryPicture = picture(new File(edit.getCacheDir(), "gallery.png"), 29, 41);
		// Builds the Gallery provider under the media authority so the picked URI resolves to it.
		// Its picture is set after creation, before any lookup.
		Robolectric.buildContentProvider(Gallery.class).create("media").get().picture = galleryPicture;
		edit.findViewById(R.id.layout_user_logo).performClick();
		tapInPopup(R.id.picture_selector_pick_picture_btn);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The answer is item 7 under the pick URI. Gallery ignores the id and returns its single
		// file, so the logo becomes 29 wide.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));
		waitFor(() -> shownWidth(logo) == 29);

		// The avatar's upload cannot connect: the save stops there and says so, the screen and its edits stay
		ProxySelector proxies = ProxySelector.getDefault();
		// Connections that use the default ProxySelector go to port 1 on loopback, and the finally
		// block restores the old selector so later requests connect.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try {
			edit.findViewById(R.id.btn_save_info).performClick();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			ProxySelector.setDefault(proxies);
		}
		assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		edit.findViewById(R.id.btn_save_info).performClick();
		waitFor(edit::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The result code 2 and the result intent are passed back to main further down.
		assertEquals(2, shadowOf(edit).getResultCode());
		String avatar = BloomChinaApplication.currentUser.getHeadViewURL();
		// The avatar URL serves exactly the gallery file's bytes, so the upload holds the last
		// picture picked and not the camera's.
		try (InputStream in = new URL(avatar).openStream()) {
			assertArrayEquals(Files.readAllBytes(galleryPicture.toPath()), in.readAllBytes());
		}

		shadowOf(main.get()).receiveResult(editIntent, 2, shadowOf(edit).getResultIntent());
		main.restart().resume();
		assertEquals("小花", text(main.get(), R.id.txt_user_name));
		ImageView photo = main.get().findViewById(R.id.img_user_photo);
		waitFor(() -> shownWidth(photo) == 29);

		// The server kept the profile: the next login brings it back, gender too
		logIn(number);
		assertEquals("小花", BloomChinaApplication.currentUser.getNickname());
		assertEquals("女", BloomChinaApplication.currentUser.getGender());
		assertEquals("1995-03-08", BloomChinaApplication.currentUser.getBirthday());
		assertEquals(avatar, BloomChinaApplication.currentUser.getHeadViewURL());
	}

	/**
	 * Logging out is cancelled once, then confirmed. The token is dropped locally and by the
	 * server, and the centre returns to its visitor view.
	 */
	@Test
	public void logsOutFromTheSettingsAfterAsking() throws Exception {
		logIn("13900005003");
		String token = "access_token=" + BloomChinaApplication.currentUser.getAccess_token();
		// A contact added on the server gives the contacts label a count, so its reset after
		// logout can be seen.
		post("/1.6/user/address/add", token + "&bkname=Li&phoneNumber=13900005003&district=Beijing&street=No.1");
		ActivityController<MainActivity> main = personalCentre();
		String contacts = label("我的联系人", post("/1.6/user/address/count", token).getInt("object"));
		waitFor(() -> contacts.equals(text(main.get(), R.id.txt_my_contacts)));
		// Lets the centre's requests finish before the settings screen opens.
		settle();
		main.get().findViewById(R.id.txt_system_setting).performClick();
		Intent settingsIntent = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, settingsIntent).setup().get();

		settings.findViewById(R.id.btn_logout).performClick();
		assertFalse(tapInPopup(R.id.cancel_logout).isShowing());
		assertFalse(settings.isFinishing());
		settings.findViewById(R.id.btn_logout).performClick();
		tapInPopup(R.id.do_logout);
		waitFor(settings::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Logging out empties the token in memory and the stored phone number.
		assertEquals("", BloomChinaApplication.currentUser.getAccess_token());
		assertEquals("", PreferenceUtil.getUserInfo(settings).getPhoneNumber());
		// The server now answers the old token with an error field.
		assertTrue(post("/1.6/user/address/count", token).has("error"));

		shadowOf(main.get()).receiveResult(settingsIntent, Activity.RESULT_OK, null);
		main.restart().resume();
		// Waits for the resumed centre's requests, so the contacts label shows the bare name
		// without a count.
		settle();
		assertEquals("您还没有登录", text(main.get(), R.id.txt_user_phone));
		assertEquals(View.GONE, main.get().findViewById(R.id.txt_user_name).getVisibility());
		assertEquals("我的联系人", text(main.get(), R.id.txt_my_contacts));
	}

	/**
	 * Saves a user, clears currentUser and reruns the application's onCreate, which must load all
	 * eight fields back. The empty avatar URL then leaves the default picture.
	 */
	@Test
	public void theSavedUserIsTheCurrentOneAtTheNextStartAndItsPhoneIsMasked() {
		User user = new User();
		user.setAccess_token("token-5");
		user.setUserId("u5");
		user.setHeadViewURL("");
		user.setNickname("小五");
		user.setPhoneNumber("13912345678");
		user.setUserName("13912345678");
		user.setBirthday("1990-01-02");
		user.setGender("女");
		BloomChinaApplication.setUserInfo(user);
		BloomChinaApplication.currentUser = null;
		RuntimeEnvironment.getApplication().onCreate();
		User loaded = BloomChinaApplication.currentUser;
		assertEquals(Arrays.asList("token-5", "u5", "", "小五", "13912345678", "13912345678", "1990-01-02", "女"),
				Arrays.asList(loaded.getAccess_token(), loaded.getUserId(), loaded.getHeadViewURL(), loaded.getNickname(),
						loaded.getPhoneNumber(), loaded.getUserName(), loaded.getBirthday(), loaded.getGender()));

		MainActivity activity = personalCentre().get();
		assertEquals("139****5678", text(activity, R.id.txt_user_phone));
		assertEquals("小五", text(activity, R.id.txt_user_name));
		ImageView photo = activity.findViewById(R.id.img_user_photo);
		assertEquals(R.drawable.ic_default_headview, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	/** The phone's picture store: one picture, answered for any media URI. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test after the provider is built. query and openFile both read it, so it must
		 * be set before the picker's answer arrives.
		 */
		File picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Each query returns one row whose DATA column holds the file's absolute path, whatever
		 * the URI, projection or selection.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {picture.getAbsolutePath()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the file read-only, whatever mode is asked for.
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		// Nothing writes to it
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Builds and sets up MainActivity, selects the tab at index 1 and waits until the centre's
	 * views exist. It returns the controller so callers can pause, stop and restart the activity.
	 */
	private static ActivityController<MainActivity> personalCentre() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		waitFor(() -> main.get().findViewById(R.id.txt_user_phone) != null);
		return main;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String label(String name, int count) {
		// For example, a name with a count of 0 stays bare, and a count of 3 gives the name
		// followed by (3).
		return count == 0 ? name : name + "(" + count + ")";
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static PopupWindow tapInPopup(int id) {
		PopupWindow popup = latestPopup();
		popup.getContentView().findViewById(id).performClick();
		return popup;
	}

	private static void idleSeconds(int seconds) {
		// Advances the main looper's clock, which runs the countdown and snap messages that fall
		// due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Turns the wheel as a finger would: touch, scroll to the row, let go; it then snaps. */
	private static void turn(WheelView wheel, int index) {
		shadowOf(Looper.getMainLooper()).idle();
		// row is the height of the first row in the wheel's first child. With 40-pixel rows, index
		// 2 scrolls to 80.
		int row = ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight();
		// Both events are at the origin with time 0, and only the scroll between them moves the
		// wheel.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		wheel.scrollTo(0, index * row);
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idleSeconds(1);
		// Checked after the snap, so the wheel must settle on the row it was scrolled to.
		assertEquals(index, wheel.getSeletedIndex());
	}

	/** The width of the picture the image loader shows rounded in the view; -1 for any other drawable. */
	private static int shownWidth(ImageView view) {
		if (!(view.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable)) {
			return -1;
		}
		try {
			// Reads the drawable's private mBitmapRect by reflection and returns its width cut to
			// an int. A missing field becomes an assertion failure.
			Field rect = RoundedBitmapDisplayer.RoundedDrawable.class.getDeclaredField("mBitmapRect");
			rect.setAccessible(true);
			return (int) ((RectF) rect.get(view.getDrawable())).width();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		// A new TYPE_INT_RGB image is all black. The file is returned so the call can be used
		// inline.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** The latest message the server sent to the number (the phone's side), or an empty object. */
	private static JSONObject sms(String number) {
		// A 404 gives an empty object, so optString returns "" and waitFor keeps polling.
		return http("http://api.example/outbox?phoneNumber=" + number, null);
	}

	/** The server's answer to a form posted as another client of the same account would. */
	private static JSONObject post(String path, String form) {
		return http("http://shop.example" + path, form);
	}

	/**
	 * A form makes the request a POST with the form's UTF-8 bytes as its body; without one it is a
	 * GET. A 404 gives an empty object, and any other failure, including a body that is not JSON,
	 * becomes an AssertionError.
	 */
	private static JSONObject http(String url, String form) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (form != null) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() == 404) {
				return new JSONObject();
			}
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the app's pending requests to the server have answered and their answers are shown. */
	private static void settle() throws Exception {
		// Takes the static client of API by reflection and then its thread pool. It waits until no
		// task is running or queued, then idles the main looper so that callbacks posted by
		// finished requests run.
		Field client = API.class.getDeclaredField("client");
		client.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}
}

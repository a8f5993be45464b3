package com.valtara.bloomchina;

import static com.valtara.bloomchina.TestSupport.logIn;
import static com.valtara.bloomchina.TestSupport.offline;
import static com.valtara.bloomchina.TestSupport.waitFor;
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
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valtara.bloomchina.activities.AddNewReceiverActivity;
import com.valtara.bloomchina.activities.MainActivity;
import com.valtara.bloomchina.activities.MyContactsActivity;
import com.valtara.bloomchina.activities.OrderDetailActivity;
import com.valtara.bloomchina.widgets.TimePicker.WheelView;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/** The device's contacts as the run plays them: contacts by id, and their phone rows by contact_id. */
	public static class PhoneContacts extends ContentProvider {
		static final String[][] PEOPLE = { { "7", "王芳", "13900006097" }, { "8", "李雷", "13900006098" }, { "9", "韩梅梅", null } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			boolean phones = uri.getPath().startsWith("/data/phones");
			String id = phones ? selection.replaceAll("\\D", "") : uri.getLastPathSegment();
			MatrixCursor cursor = new MatrixCursor(phones ? new String[] { "contact_id", "data1" } : new String[] { "_id", "display_name" });
			for (String[] p : PEOPLE) {
				if (p[0].equals(id) && (!phones || p[2] != null)) {
					cursor.addRow(new Object[] { p[0], phones ? p[2] : p[1] });
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the district picker, lets the wheels settle and returns its dialog. */
	private static Dialog openPicker(AddNewReceiverActivity editor) {
		editor.findViewById(R.id.edit_district).performClick();
		idle(100);
		return ShadowDialog.getLatestDialog();
	}

	/** Starts the editor the intent names. */
	private static AddNewReceiverActivity editor(Intent intent) {
		return Robolectric.buildActivity(AddNewReceiverActivity.class, intent).setup().get();
	}

	/** Saves, and hands the editor's result back to the screen that started it. */
	private static void saveAndReturn(AddNewReceiverActivity editor, Activity caller, Intent started) {
		editor.findViewById(R.id.btn_save_contact).performClick();
		waitFor(editor::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		shadowOf(caller).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle(10);
	}

	/** 添加: an empty editor; the contact saved there is handed back. */
	private static void addContact(MyContactsActivity contacts, String name, String street) {
		contacts.findViewById(R.id.btn_add_contact).performClick();
		Intent toAdd = shadowOf(contacts).getNextStartedActivity();
		AddNewReceiverActivity add = editor(toAdd);
		assertEquals("", text(add, R.id.edit_name) + text(add, R.id.edit_district));
		type(add, R.id.edit_name, name);
		type(add, R.id.edit_mobile_phone, "13900006011");
		openPicker(add).findViewById(R.id.btnSubmit).performClick();
		type(add, R.id.edit_street, street);
		saveAndReturn(add, contacts, toAdd);
	}

	private static MyContactsActivity contacts(Intent intent) {
		MyContactsActivity contacts = Robolectric.buildActivity(MyContactsActivity.class, intent).setup().get();
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog) || !ShadowDialog.getLatestDialog().isShowing());
		idle(10);
		return contacts;
	}

	private static ListView list(Activity contacts) {
		return (ListView) contacts.findViewById(R.id.listview_my_contacts);
	}

	private static void touch(View view, int action, float x, float y, long time) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Swipes the first row left to show 删除, taps it and confirms: the contact goes here and on the server. */
	private static void deleteFirst(ListView list) {
		View row = list.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, 300, 20, t);
		touch(list, MotionEvent.ACTION_MOVE, 250, 20, t + 50);
		touch(list, MotionEvent.ACTION_MOVE, 50, 20, t + 100);
		touch(list, MotionEvent.ACTION_UP, 50, 20, t + 150);
		idle(500);
		View delete = ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
		assertEquals("删除", ((TextView) delete).getText().toString());
		assertEquals(delete.getWidth(), row.getScrollX());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
	}

	/** Pulls the list down from its top and lets go: the screen asks the server again. */
	private static void pull(Activity contacts) {
		View view = contacts.findViewById(R.id.pull_to_refresh_my_contacts);
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, 300, 20, t);
		touch(view, MotionEvent.ACTION_MOVE, 300, 120, t + 50);
		touch(view, MotionEvent.ACTION_MOVE, 300, 1500, t + 100);
		touch(view, MotionEvent.ACTION_UP, 300, 1500, t + 150);
	}

	@Test
	public void myContactsListsAddsEditsDeletesAndHandsOneToCheckout() {
		logIn("13900006001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		waitFor(() -> main.findViewById(R.id.txt_my_contacts) != null);
		main.findViewById(R.id.txt_my_contacts).performClick();
		MyContactsActivity contacts = contacts(shadowOf(main).getNextStartedActivity());
		ListView list = list(contacts);
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.txt_no_item_hint).getVisibility());
		assertEquals(0, list.getCount());

		addContact(contacts, "张三", "文三路1号");
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, contacts.findViewById(R.id.txt_no_item_hint).getVisibility());
		assertEquals("浙江省宁波市江北区", text(list.getChildAt(0), R.id.txt_contact_district));

		// a tapped row opens the editor prefilled; the saved contact replaces that row
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent toEdit = shadowOf(contacts).getNextStartedActivity();
		AddNewReceiverActivity edit = editor(toEdit);
		assertEquals("编辑地址", text(edit, R.id.txt_page_title));
		assertEquals("张三", text(edit, R.id.edit_name));
		assertEquals("文三路1号", text(edit, R.id.edit_street));
		type(edit, R.id.edit_name, "张小三");
		saveAndReturn(edit, contacts, toEdit);
		assertEquals(1, list.getCount());
		assertEquals("张小三", text(list.getChildAt(0), R.id.txt_contact_name));

		// an edit left without saving, then 添加: the new contact is added, not put in place of the row
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent toLeave = shadowOf(contacts).getNextStartedActivity();
		AddNewReceiverActivity left = editor(toLeave);
		left.findViewById(R.id.img_back).performClick();
		shadowOf(contacts).receiveResult(toLeave, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
		addContact(contacts, "李四", "西湖路2号");
		assertEquals(2, list.getCount());
		assertEquals("李四", text(list.getChildAt(1), R.id.txt_contact_name));

		// from checkout (request_type "choose_contact") a tapped row goes back to the order
		Intent toOrder = new Intent(main, OrderDetailActivity.class).putExtra("BloomName", "花").putExtra("BloomPrice", "￥128.00")
				.putExtra("BloomId", "c1").putExtra("detailPhotoPaths", new String[] { "http://shop.example/img/none.png" });
		OrderDetailActivity order = Robolectric.buildActivity(OrderDetailActivity.class, toOrder).setup().get();
		order.findViewById(R.id.layout_order_receiver).performClick();
		Intent toChoose = shadowOf(order).getNextStartedActivity();
		MyContactsActivity choose = contacts(toChoose);
		list(choose).performItemClick(list(choose).getChildAt(0), 0, 0);
		assertTrue(choose.isFinishing());
		shadowOf(order).receiveResult(toChoose, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("张小三", text(order, R.id.txt_receiver_name));
		assertEquals("浙江省宁波市江北区 文三路1号", text(order, R.id.txt_receiver_address));

		// a row swiped left shows 删除; tapping it asks, and confirmed the row goes here and on the server
		deleteFirst(list);
		waitFor(() -> list.getCount() == 1);
		ListView fresh = list(contacts(new Intent(main, MyContactsActivity.class)));
		assertEquals(1, fresh.getCount());
		assertEquals("李四", text(fresh.getChildAt(0), R.id.txt_contact_name));

		// the last contact deleted on another screen: a pull here lists none and shows the hint
		deleteFirst(fresh);
		waitFor(() -> fresh.getCount() == 0);
		pull(contacts);
		waitFor(() -> list.getCount() == 0);
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.txt_no_item_hint).getVisibility());
	}

	@Test
	public void receiverEditorPicksDistrictAndPhoneContactChecksFieldsAndSaves() {
		logIn("13900006002");
		offline(() -> contacts(new Intent(RuntimeEnvironment.getApplication(), MyContactsActivity.class))); // its request fails: the dialog goes all the same
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		MyContactsActivity contacts = contacts(new Intent(RuntimeEnvironment.getApplication(), MyContactsActivity.class));
		contacts.findViewById(R.id.btn_add_contact).performClick();
		Intent toAdd = shadowOf(contacts).getNextStartedActivity();
		AddNewReceiverActivity add = editor(toAdd);
		View save = add.findViewById(R.id.btn_save_contact);
		save.performClick();
		assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());

		// 从通讯录选择: the device's contact picker answers with a contact's URI
		add.findViewById(R.id.txt_system_contacts).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, // one with no phone number: only the name is taken
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "9")));
		assertEquals("韩梅梅", text(add, R.id.edit_name));
		assertEquals("", text(add, R.id.edit_mobile_phone));
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		assertEquals("李雷", text(add, R.id.edit_name));
		assertEquals("13900006098", text(add, R.id.edit_mobile_phone));
		save.performClick();
		assertEquals("请选择地区", ShadowToast.getTextOfLatestToast());

		// the district: another province refills cities and zones; confirming writes all three
		Dialog picker = openPicker(add);
		WheelView provinces = (WheelView) picker.findViewById(R.id.options1);
		provinces.setSeletion(3);
		idle(100);
		picker.findViewById(R.id.btnSubmit).performClick();
		assertEquals("四川省成都市锦江区", text(add, R.id.edit_district));

		save.performClick(); // the mistake: no street
		assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_street, "春熙路8号");
		type(add, R.id.edit_mobile_phone, "1390000609");
		save.performClick();
		assertEquals("手机号输入有误,请重新输入", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_mobile_phone, "");
		save.performClick();
		assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);

		type(add, R.id.edit_mobile_phone, "13900006098");
		offline(save::performClick); // no network: the dialog goes and says so
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
		saveAndReturn(add, contacts, toAdd);
		Intent result = shadowOf(add).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertFalse(result.getStringExtra("address_id").isEmpty());
		assertEquals("四川省成都市锦江区", result.getStringExtra("receiver_district"));
		assertEquals("李雷", text(list(contacts).getChildAt(0), R.id.txt_contact_name));
	}

	/** The selected row's text, and how many items the wheel holds. */
	private static String shown(WheelView wheel) {
		ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
		return ((TextView) rows.getChildAt(1 + wheel.getSeletedIndex())).getText() + "/" + (rows.getChildCount() - 2);
	}

	/** A finger drags the wheel by dy and rests before lifting (no fling). */
	private static void drag(WheelView wheel, int dy) {
		long t = SystemClock.uptimeMillis();
		touch(wheel, MotionEvent.ACTION_DOWN, 20, 60, t);
		for (int i = 1; i <= 10; i++) {
			touch(wheel, MotionEvent.ACTION_MOVE, 20, 60 + dy * i / 10, t + 20 * i);
		}
		touch(wheel, MotionEvent.ACTION_MOVE, 20, 60 + dy, t + 400);
		touch(wheel, MotionEvent.ACTION_UP, 20, 60 + dy, t + 410);
		idle(1000);
	}

	@Test
	public void districtWheelsAreLinkedAndStopAtTheirEnds() {
		ActivityController<AddNewReceiverActivity> built = Robolectric.buildActivity(AddNewReceiverActivity.class).setup();
		AddNewReceiverActivity editor = built.get();
		Dialog picker = openPicker(editor);
		WheelView provinces = (WheelView) picker.findViewById(R.id.options1);
		WheelView cities = (WheelView) picker.findViewById(R.id.options2);
		WheelView zones = (WheelView) picker.findViewById(R.id.options3);
		assertEquals("浙江省/4 宁波市/2 江北区/2", shown(provinces) + " " + shown(cities) + " " + shown(zones));

		drag(provinces, -1000); // past the last province: the wheel stops there; cities and zones follow it
		assertEquals("四川省/4 成都市/2 锦江区/2", shown(provinces) + " " + shown(cities) + " " + shown(zones));
		drag(cities, -40); // the next city refills only the zones
		assertEquals("四川省/4 绵阳市/2 涪城区/2", shown(provinces) + " " + shown(cities) + " " + shown(zones));
		drag(zones, -40); // then back past the first province: its cities and zones start from their first
		drag(provinces, 1000);
		assertEquals("广东省/4 广州市/2 天河区/2", shown(provinces) + " " + shown(cities) + " " + shown(zones));
		drag(zones, -40);
		picker.findViewById(R.id.btnSubmit).performClick();
		assertFalse(picker.isShowing());
		assertEquals("广东省广州市越秀区", text(editor, R.id.edit_district));
		built.destroy(); // the districts' database is closed, and no cursor read from it stays open
		assertEquals(0, ShadowCloseGuard.getErrors().size());
	}
}

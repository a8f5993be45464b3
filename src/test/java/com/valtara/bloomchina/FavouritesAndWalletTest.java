/*
 * Exercises the favourites list and the wallet screen end to end, each opened from the personal
 * centre tab of a freshly built main screen. post calls the app's own favourite client to set up
 * server data and read it back as JSON. touch and pull replay raw motion events, so the screens'
 * swipe rows and pull-to-refresh run their own gesture handling. Each test logs in its own phone
 * number before it touches server data.
 */
package com.valtara.bloomchina;

import static com.valtara.bloomchina.TestSupport.offline;
import static com.valtara.bloomchina.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.valtara.bloomchina.activities.BloomDetailActivity;
import com.valtara.bloomchina.activities.MainActivity;
import com.valtara.bloomchina.activities.MyFavourtesActivity;
import com.valtara.bloomchina.activities.MyWalletActivity;
import com.valtara.bloomchina.activities.OrderDetailActivity;
import com.valtara.bloomchina.http.API;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavouritesAndWalletTest {

	/** Opens the personal centre tab and taps one of its entries; returns the screen it starts. */
	private static Intent openFromPersonalCentre(int entryId) {
		// Each call builds a new MainActivity. Tab index 1 is the tab that holds the personal
		// centre entries.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		// The entry may not exist right after the tab click, so findViewById is polled instead of
		// called once.
		waitFor(() -> main.findViewById(entryId) != null);
		main.findViewById(entryId).performClick();
		// Only the intent is returned, so the caller can build the activity itself, offline or
		// not.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Posts to the shop server through the app's client and waits for its answer. */
	private static JSONObject post(String path, String commodityIds) throws JSONException {
		// The answer is set from the HTTP callback and read by the polling loop. null means no
		// answer has come yet.
		AtomicReference<String> answer = new AtomicReference<>();
		// The path is appended to a fixed API base. commodityIds is a JSON array string, or empty
		// for the count query.
		API.addOrRemoveFavourte("http://shop-api.example/1.6/" + path, commodityIds, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, String body) {
				answer.set(body);
			}

			@Override
			public void onFailure(int status, Header[] headers, String body, Throwable t) {
				// A failure stores plain text, so the JSONObject parse below throws JSONException
				// and the test fails.
				answer.set("failed " + status);
			}
		});
		waitFor(() -> answer.get() != null);
		return new JSONObject(answer.get());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both the current uptime. The event is recycled once
		// dispatched, since MotionEvent.obtain takes it from a pool.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Pulls the list down from its top and lets go: the screen asks the server again. */
	private static void pull(View view) {
		// Starts 20 px from the top, moves 100 px down, then to y 1500, a long downward pull, and
		// releases there.
		touch(view, MotionEvent.ACTION_DOWN, 100, 20);
		touch(view, MotionEvent.ACTION_MOVE, 100, 120);
		touch(view, MotionEvent.ACTION_MOVE, 100, 1500);
		touch(view, MotionEvent.ACTION_UP, 100, 1500);
	}

	@Test
	public void favouritesListSwipeDeleteOpenAndBuy() throws JSONException {
		TestSupport.logIn("13900007001");
		// the user's favourites, made on the server: 红玫瑰 (c001) and 向日葵 (c003)
		assertTrue(post("commodity/favicon/add", "[\"c001\",\"c003\"]").getBoolean("object"));
		Intent intent = openFromPersonalCentre(R.id.txt_my_favourites);
		assertEquals(MyFavourtesActivity.class.getName(), intent.getComponent().getClassName());
		// The offline build is discarded. Only the closing of its loading dialog is checked.
		offline(() -> Robolectric.buildActivity(MyFavourtesActivity.class, intent).setup());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the request failed: its dialog goes

		MyFavourtesActivity activity = Robolectric.buildActivity(MyFavourtesActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview_my_favourtes);
		// Both the adapter count and the laid-out child count must reach 2 before rows are read,
		// since getChildAt sees only attached views.
		waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);
		View row = list.getChildAt(0);
		assertEquals("红玫瑰·热恋", text(row, R.id.txt_name));
		assertEquals("11枝红玫瑰,一心一意", text(row, R.id.txt_subname));
		assertEquals("￥128.00", text(row, R.id.txt_price));
		assertEquals(View.GONE, activity.findViewById(R.id.txt_no_item_hint).getVisibility());
		waitFor(() -> row.findViewById(R.id.img_commodity_image).getTag() != null); // its photo came

		// swiping the first row left shows 删除
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() * 0.9f, y);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 0.6f, y);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() * 0.2f, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() * 0.2f, y);
		// 500 ms of looper time lets the row's scroll settle before its scroll position is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The row's second child holds the delete button. When it is fully shown, the row's scroll
		// offset equals that button's width.
		TextView delete = (TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
		assertEquals("删除", delete.getText().toString());
		assertEquals(delete.getWidth(), row.getScrollX());

		// 删除 asks first; confirmed, the favourite goes from the server and the list
		delete.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The confirm button is found by id inside the dialog shown by the delete tap.
		dialog.findViewById(R.id.txt_confirm).performClick();
		waitFor(() -> list.getCount() == 1);
		assertEquals("向日葵·阳光", text(list.getChildAt(0), R.id.txt_name));
		// The count query sends an empty id list and reads an int: one favourite is left on the
		// server after the delete.
		assertEquals(1, post("commodity/favicon/count", "").getInt("object"));

		// a row opens the bloom's detail, marked 已收藏
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The start triggered by the row click is read back from the shadow. The detail is then
		// built from that same intent to check its favourite label.
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals("c003", detail.getStringExtra("BloomId"));
		BloomDetailActivity detailActivity = Robolectric.buildActivity(BloomDetailActivity.class, detail).setup().get();
		assertEquals("已收藏", ((TextView) detailActivity.findViewById(R.id.txt_add_to_favourte)).getText().toString());

		// the buy image opens the order form with the bloom's extras
		list.getChildAt(0).findViewById(R.id.img_buy_now).performClick();
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("c003", order.getStringExtra("BloomId"));
		assertEquals("向日葵·阳光", order.getStringExtra("BloomName"));
		assertEquals("￥99.00", order.getStringExtra("BloomPrice"));
		// Introductions and photo paths must match the detail's extras, so both routes out of the
		// list carry the same bloom data.
		assertEquals(detail.getStringExtra("introductions"), order.getStringExtra("introductions"));
		assertArrayEquals(detail.getStringArrayExtra("detailPhotoPaths"), order.getStringArrayExtra("detailPhotoPaths"));
		assertTrue(order.getStringArrayExtra("detailPhotoPaths")[0].startsWith("http://shop.example/img/"));

		// the last favourite removed elsewhere: a pull lists none and shows the hint
		assertTrue(post("commodity/favicon/del", "[\"c003\"]").getBoolean("object"));
		pull(activity.findViewById(R.id.pull_to_refresh_my_favourtes));
		waitFor(() -> list.getCount() == 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_item_hint).getVisibility());
	}

	@Test
	public void walletRedeemsACodeIgnoresAnUnknownOneAndHandsACouponToCheckout() {
		TestSupport.logIn("13900007002");
		Intent intent = openFromPersonalCentre(R.id.txt_my_wallet);
		assertEquals(MyWalletActivity.class.getName(), intent.getComponent().getClassName());
		MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class, intent).setup().get();
		View hint = wallet.findViewById(R.id.txt_no_item_hint);
		ListView list = (ListView) wallet.findViewById(R.id.listview_my_coupons);
		// Waits for the first load to end on the empty state before the hint's text is checked.
		waitFor(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals("暂无代金券", ((TextView) hint).getText().toString());

		// an unknown code adds nothing; the seeded FLOWER20 adds its coupon
		EditText code = (EditText) wallet.findViewById(R.id.edit_get_code);
		// Both codes are sent back to back without waiting, and the unknown one goes first.
		code.setText("NOSUCH99");
		assertEquals("添加", ((TextView) wallet.findViewById(R.id.add_coupon)).getText().toString());
		wallet.findViewById(R.id.add_coupon).performClick();
		code.setText("FLOWER20");
		wallet.findViewById(R.id.add_coupon).performClick();
		waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
		long settled = System.currentTimeMillis() + 300; // the unknown code's answer (asked first) is in by then
		waitFor(() -> System.currentTimeMillis() > settled);
		// Exactly one row after the extra wait shows the unknown code added nothing.
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, hint.getVisibility());
		View row = list.getChildAt(0);
		assertEquals("新客代金券", text(row, R.id.txt_name));
		assertEquals("￥20.00", text(row, R.id.txt_face_value));
		assertEquals("有效期至: 2028.12.31", text(row, R.id.txt_expiration_time));

		// at checkout the wallet is opened to choose: its coupons come from the server, a tap returns one
		Intent orderIntent = new Intent().putExtra("BloomId", "c001").putExtra("BloomName", "红玫瑰·热恋")
				.putExtra("BloomPrice", "￥128.00").putExtra("detailPhotoPaths", new String[] {"http://shop.example/img/rose-1.png"});
		OrderDetailActivity order = Robolectric.buildActivity(OrderDetailActivity.class, orderIntent).setup().get();
		order.findViewById(R.id.layout_order_coupon).performClick();
		// Gives the intent together with its request code. receiveResult below is handed that same
		// intent.
		ShadowActivity.IntentForResult choose = shadowOf(order).getNextStartedActivityForResult();
		assertEquals("choose_coupon", choose.intent.getStringExtra("request_type"));
		// The chooser is a second MyWalletActivity built from the request intent, separate from
		// the wallet opened earlier.
		MyWalletActivity chooser = Robolectric.buildActivity(MyWalletActivity.class, choose.intent).setup().get();
		ListView coupons = (ListView) chooser.findViewById(R.id.listview_my_coupons);
		waitFor(() -> coupons.getCount() == 1 && coupons.getChildCount() == 1);
		assertEquals("有效期至: 2028.12.31", text(coupons.getChildAt(0), R.id.txt_expiration_time));
		// a code redeemed here while the reload fails: its dialog goes; the coupon, with no id yet, is not handed back
		((EditText) chooser.findViewById(R.id.edit_get_code)).setText("LOVE1314");
		chooser.findViewById(R.id.add_coupon).performClick();
		offline(() -> waitFor(() -> coupons.getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing()));
		// A null view with position and id 1 taps the second coupon. The chooser must stay open,
		// because that coupon has no id.
		coupons.performItemClick(null, 1, 1);
		assertFalse(chooser.isFinishing());
		coupons.performItemClick(coupons.getChildAt(0), 0, 0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent data = shadowOf(chooser).getResultIntent();
		assertEquals("新客代金券", data.getStringExtra("coupon_name"));
		// Face value travels in fen: 2000 fen is ￥20.00, which the order's label below shows.
		assertEquals(2000, data.getIntExtra("coupon_facevalue", 0));
		assertTrue(data.getStringExtra("coupon_id").length() > 0);
		// The chooser's result is delivered to the order as its activity result, which fills the
		// coupon line.
		shadowOf(order).receiveResult(choose.intent, Activity.RESULT_OK, data);
		assertEquals("已使用代金券￥20.00元", ((TextView) order.findViewById(R.id.txt_order_coupon)).getText().toString());

		// the server lists no coupon now (another account is in): a pull empties the wallet and shows the hint
		TestSupport.logIn("13900007003");
		pull(wallet.findViewById(R.id.pull_to_refresh_my_coupons));
		waitFor(() -> list.getCount() == 0);
		assertEquals(View.VISIBLE, hint.getVisibility());
	}
}

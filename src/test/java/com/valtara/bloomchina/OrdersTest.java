/*
 * Walks the order flows end to end under Robolectric: checkout from a bloom's detail screen,
 * delivery time, coupons, order progress, the My orders list and online payment. Screens are never
 * really navigated. Each step takes the intent an activity started from the shadow application's
 * queue (next), builds the target activity from it (open) and hands a result back with
 * receiveResult. Server work goes through the app's API, and call blocks on waitFor until the
 * reply arrives. Integer price extras are whole fen and are shown as yuan with two decimals.
 */
package com.valtara.bloomchina;

import static com.valtara.bloomchina.TestSupport.logIn;
import static com.valtara.bloomchina.TestSupport.offline;
import static com.valtara.bloomchina.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.pingplusplus.android.PaymentActivity;
import com.valtara.bloomchina.activities.*;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Order;
import com.valtara.bloomchina.widgets.TimePicker.WheelView;
import com.valtara.bloomchina.widgets.adapters.MyOrdersAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Checkout, delivery time, order progress, my orders and payment, against the shop server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	private static final String ADD_ADDRESS = "https://api.example/1.6/user/address/add";
	private static final String COUPONS = "https://api.example/1.6/coupon/search";

	@Test
	public void checkoutFromTheBloomDetailCreatesTheOrderAndOpensItsProgress() throws Exception {
		// The address is added through the API so that the contact list opened later holds exactly
		// one entry to pick.
		logIn("13900008001");
		call(h -> API.addOrUpdateAddress(false, ADD_ADDRESS, null, "李雷", "13900008099", "北京市 北京市 海淀区", "中关村1号", h));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) view(main, R.id.grid_homepage_blooms);
		waitFor(() -> grid.getCount() == 4);
		grid.performItemClick(null, 0, 0);
		tap(open(BloomDetailActivity.class), R.id.txt_buy_now);
		OrderDetailActivity order = open(OrderDetailActivity.class);
		see(order, R.id.txt_bloom_name, "红玫瑰·热恋");
		see(order, R.id.txt_price, "￥128.00");
		see(order, R.id.txt_total_price, "总计:￥128.00");

		// With no receiver chosen, confirming the commit must be refused with a toast rather than
		// sending the order.
		tap(order, R.id.txt_commit_order); // the mistake: no receiver yet
		confirm();
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());

		tap(order, R.id.layout_order_receiver);
		Intent request = next(MyContactsActivity.class);
		MyContactsActivity contacts = Robolectric.buildActivity(MyContactsActivity.class, request).setup().get();
		ListView contactList = (ListView) view(contacts, R.id.listview_my_contacts);
		waitFor(() -> contactList.getCount() == 1);
		contactList.performItemClick(null, 0, 0);
		// The contacts screen's result intent is passed back to the order screen by hand, as if
		// the system had returned it.
		shadowOf(order).receiveResult(request, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
		see(order, R.id.txt_receiver_name, "李雷");
		see(order, R.id.txt_receiver_address, "北京市 北京市 海淀区 中关村1号");

		tap(order, R.id.layout_order_send_time);
		request = next(DateTimeChooseActivity.class);
		// Day index 1 is tomorrow and slot index 2 is the evening slot. The evening slot adds the
		// surcharge, so the total goes from 128.00 to 153.00, a surcharge of 25.00.
		DateTimeChooseActivity time = Robolectric.buildActivity(DateTimeChooseActivity.class, request).setup().get();
		((WheelView) view(time, R.id.day)).setSeletion(1);
		((WheelView) view(time, R.id.wheel_view_time)).setSeletion(2);
		tap(time, R.id.txt_commit);
		shadowOf(order).receiveResult(request, Activity.RESULT_OK, shadowOf(time).getResultIntent());
		see(order, R.id.txt_delivery_date, tomorrow());
		see(order, R.id.txt_delivery_time, "晚上(18:00-21:00)");
		assertEquals(View.VISIBLE, view(order, R.id.layout_surcharge).getVisibility());
		see(order, R.id.txt_total_price, "总计:￥153.00");

		tap(order, R.id.layout_order_coupon);
		request = next(MyWalletActivity.class);
		MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class, request).setup().get();
		ListView couponList = (ListView) view(wallet, R.id.listview_my_coupons);
		((EditText) view(wallet, R.id.edit_get_code)).setText("SPRING50"); // redeemed here, then listed again by the server
		tap(wallet, R.id.add_coupon);
		waitFor(() -> couponList.getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		couponList.performItemClick(null, 0, 0);
		Intent coupon = shadowOf(wallet).getResultIntent();
		// The coupon id is read back from the server independently, to prove the wallet returned
		// the id of the redeemed coupon and not some other value.
		String couponId = call(h -> API.requestUserCoupons(COUPONS, h)).getJSONArray("object").getJSONObject(0).getString("objectId");
		assertEquals(couponId, coupon.getStringExtra("coupon_id"));
		// With the 50.00 coupon the total drops from 153.00 to 103.00. Deleting it restores
		// 153.00, so the coupon and the surcharge are applied independently.
		shadowOf(order).receiveResult(request, Activity.RESULT_OK, coupon);
		see(order, R.id.txt_order_coupon, "已使用代金券￥50.00元");
		see(order, R.id.txt_total_price, "总计:￥103.00");
		tap(order, R.id.img_delete_coupon);
		see(order, R.id.txt_order_coupon, "选择使用代金券");
		see(order, R.id.txt_total_price, "总计:￥153.00");
		// The coupon is chosen again through a fresh wallet request, reusing the earlier result
		// intent, so the order is committed with it applied.
		tap(order, R.id.layout_order_coupon);
		shadowOf(order).receiveResult(next(MyWalletActivity.class), Activity.RESULT_OK, coupon);

		tap(order, R.id.toggle_is_anonymous);
		assertEquals(View.VISIBLE, view(order, R.id.layout_signature).getVisibility());
		((EditText) view(order, R.id.edit_signature)).setText("小李");
		// The first commit runs with the network cut. It must fail with a toast and dismiss the
		// progress dialog, which leaves the screen usable for the retry below.
		offline(() -> {
			tap(order, R.id.txt_commit_order);
			confirm();
		});
		waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(order, R.id.txt_commit_order);
		confirm();
		// A successful commit finishes the order screen and starts the progress screen, which must
		// show the discounted 103.00.
		waitFor(order::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		OrderProgressActivity progress = open(OrderProgressActivity.class);
		see(progress, R.id.txt_payment_price, "￥103.00");
		see(progress, R.id.txt_order_coupon, "优惠券: ￥50.00");
		// After the order, the user's coupon list is empty, because the coupon was spent on this
		// order.
		assertEquals(0, call(h -> API.requestUserCoupons(COUPONS, h)).getJSONArray("object").length()); // spent
		see(progress, R.id.txt_signature, "署名: 小李");
		buttons(progress, "取消订单", "付款");
	}

	@Test
	public void deliveryTimeOffersDaysFromTodayAndRefusesASlotAlreadyOver() {
		// The default time zone is global to the JVM, so it is saved here and restored in finally.
		// Otherwise the shifted zone would leak into later tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// a zone where it is now 22 o'clock: every slot of today is over
			int offset = 22 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			// The zone is chosen so that local time is 22:00 now. For example, at 03:00 UTC the
			// offset is 22 - 3 = 19, which is over 14, so GMT-5 is used, where it is 22:00 of the
			// previous day. Offsets above 14 wrap to 15..22 - 24 = -9..-2, which keeps the zone
			// within real GMT offsets.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
			DateTimeChooseActivity time = Robolectric.buildActivity(DateTimeChooseActivity.class).setup().get();
			WheelView day = (WheelView) view(time, R.id.day);
			WheelView slot = (WheelView) view(time, R.id.wheel_view_time);
			// Slot 2 of today has already ended at 22:00, so committing must toast and keep the
			// screen open.
			slot.setSeletion(2);
			tap(time, R.id.txt_commit);
			assertEquals("该时段已过,请重新选择", ShadowToast.getTextOfLatestToast());
			assertFalse(time.isFinishing());
			day.setSeletion(1);
			slot.setSeletion(0);
			tap(time, R.id.txt_commit);
			Intent data = shadowOf(time).getResultIntent();
			// tomorrow() runs under the shifted default zone, so it matches the day the activity
			// counts as tomorrow.
			assertEquals(tomorrow(), data.getStringExtra("DeliveryDate"));
			assertEquals("上午(09:00-12:00)", data.getStringExtra("DeliveryTime"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void orderProgressShowsTheOrderAndFollowsItsState() throws Exception {
		// The seeded customer has a paid order. The test checks the details shown, then asks for a
		// refund, uses contact service and cancels the refund.
		logIn("13800000000"); // a paid order of the seeded customer: refund, service, cancel the refund
		OrderProgressActivity paid = openProgress("红玫瑰·热恋");
		// ids and shown are parallel arrays, 13 entries each, compared pairwise by index.
		int[] ids = {R.id.txt_commodity_price, R.id.txt_commodity_amount, R.id.txt_payment_price, R.id.txt_receiver_name,
				R.id.txt_receiver_phone, R.id.txt_receiver_address, R.id.txt_receive_time, R.id.txt_create_date,
				R.id.txt_payment_type, R.id.txt_order_coupon, R.id.txt_message, R.id.txt_comment, R.id.txt_signature};
		String[] shown = {"￥128.00", "x1", "￥128.00", "王芳", "13900000000", "北京市 北京市 朝阳区 建国路88号1单元101",
				"收货时间: 2026-12-24 09:00-12:00", "下单时间: 2026-12-10T10:30:00.000Z", "支付方式: 支付宝", "优惠券: 无",
				"留言: 圣诞快乐", "备注: 请提前电话联系", "署名: 小语"};
		for (int i = 0; i < ids.length; i++) {
			see(paid, ids[i], shown[i]);
		}
		// Only the prefix of the order number is checked; the rest is not fixed by the seed data.
		assertTrue(text(paid, R.id.txt_order_id).startsWith("订单编号: 20261210103000"));
		buttons(paid, "联系客服", "申请退款");
		tap(paid, R.id.btn_bottom_right);
		confirm();
		waitFor(() -> text(paid, R.id.btn_bottom_right).equals("取消退款"));
		buttons(paid, "联系客服", "取消退款");
		tap(paid, R.id.btn_bottom_left);
		// Tapping call in the contact-service dialog must start a dial intent, read from the
		// shadow application's started-activity queue.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_call).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		tap(paid, R.id.btn_bottom_right);
		confirm();
		waitFor(() -> text(paid, R.id.btn_bottom_right).equals("申请退款"));

		// A fresh user with an unpaid order runs the other path: pay, cancel, order again, delete.
		String orderId = newUserWithOrder("13900008002"); // an unpaid order: pay, cancel, order again, delete
		OrderProgressActivity unpaid = openProgress("向日葵·阳光");
		buttons(unpaid, "取消订单", "付款");
		tap(unpaid, R.id.btn_bottom_right);
		Intent pay = next(OnlinePaymentActivity.class);
		assertEquals(orderId, pay.getStringExtra("orderId"));
		// The payment screen gets the price in fen: 9900 is ￥99.00.
		assertEquals(9900, pay.getIntExtra("payment_price", 0));
		tap(unpaid, R.id.btn_bottom_left);
		confirm();
		waitFor(() -> text(unpaid, R.id.btn_bottom_left).equals("删除订单"));
		buttons(unpaid, "删除订单", "再来一单");
		tap(unpaid, R.id.btn_bottom_right);
		// Order again opens a new order screen priced from the same bloom, ￥99.00 with no
		// surcharge or coupon.
		see(open(OrderDetailActivity.class), R.id.txt_total_price, "总计:￥99.00");
		tap(unpaid, R.id.btn_bottom_left);
		confirm();
		waitFor(unpaid::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myOrdersListsTheOrdersAndEachRowActsOnItsOrder() throws Exception {
		logIn("13800000000");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		waitFor(() -> main.findViewById(R.id.txt_my_orders) != null);
		tap(main, R.id.txt_my_orders);
		ListView list = myOrders(open(MyOrdersActivity.class));
		waitFor(() -> list.getCount() > 0);
		// Row positions depend on the server's ordering, so they are looked up by bloom name
		// rather than assumed.
		int done = row(list, "向日葵·阳光"), paid = row(list, "红玫瑰·热恋");

		View rowDone = item(list, done);
		assertRow(rowDone, "完成", "删除订单", "再来一单");
		assertEquals("￥99.00 x1 支付:￥124.00", text(rowDone, R.id.txt_commodity_price) + " "
				+ text(rowDone, R.id.txt_commodity_amount) + " " + text(rowDone, R.id.txt_payment_price));
		tap(rowDone, R.id.btn_right);
		// Order again from a completed row carries the formatted unit price into the new order
		// screen.
		assertEquals("￥99.00", next(OrderDetailActivity.class).getStringExtra("BloomPrice"));

		assertRow(item(list, paid), "已付款", "联系客服", "申请退款");
		list.performItemClick(null, paid, paid);
		assertEquals("红玫瑰·热恋", next(OrderProgressActivity.class).getStringExtra("CommodityName"));
		// item rebinds the row from current adapter data on each call, so the button text and
		// state seen after the refund round trip are fresh.
		tap(item(list, paid), R.id.btn_right);
		confirm();
		waitFor(() -> text(item(list, paid), R.id.btn_right).equals("取消退款"));
		assertRow(item(list, paid), "退款申请中", "联系客服", "取消退款");
		tap(item(list, paid), R.id.btn_right);
		confirm();
		waitFor(() -> text(item(list, paid), R.id.txt_order_state).equals("已付款"));

		// The count is taken before deleting so the wait can detect exactly one row removed. The
		// deleted bloom's name must then no longer be found.
		int count = list.getCount();
		tap(rowDone, R.id.btn_left);
		confirm();
		waitFor(() -> list.getCount() == count - 1);
		assertEquals(-1, row(list, "向日葵·阳光"));

		// Opening My orders offline must still dismiss its progress dialog once the request fails.
		offline(() -> Robolectric.buildActivity(MyOrdersActivity.class).setup());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void paymentAsksTheServerForAChargeAndShowsTheUnpaidAnswer() throws Exception {
		String orderId = newUserWithOrder("13900008003");
		ListView list = myOrders(Robolectric.buildActivity(MyOrdersActivity.class).setup().get());
		// The new user has exactly one order, so row 0 is it and its right button is pay.
		waitFor(() -> list.getCount() == 1);
		tap(item(list, 0), R.id.btn_right);
		OnlinePaymentActivity payment = open(OnlinePaymentActivity.class);
		assertEquals(orderId, payment.getIntent().getStringExtra("orderId"));
		see(payment, R.id.txt_payment_price, "￥99.00");
		int[] rows = {R.id.layout_payment_alipay, R.id.layout_payment_wechat};
		String[] channels = {"alipay", "wx"};
		for (int i = 0; i < rows.length; i++) {
			tap(payment, rows[i]);
			// A one-element array lets the lambda store the intent it polled for.
			Intent[] sdk = new Intent[1];
			waitFor(() -> (sdk[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			assertEquals(PaymentActivity.class.getName(), sdk[0].getComponent().getClassName());
			waitFor(() -> true);
			// An always-true waitFor runs first, as in confirm. The queue must then be empty, so a
			// single tap starts the payment screen once, not twice.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // handed over once
			PaymentActivity sdkScreen = Robolectric.buildActivity(PaymentActivity.class, sdk[0]).setup().get();
			// The payment screen's result code and intent are fed back to the payment activity,
			// which answers with an alert. The alert's message names the channel of the row
			// tapped: alipay, then wx.
			shadowOf(payment).receiveResult(sdk[0], shadowOf(sdkScreen).getResultCode(), shadowOf(sdkScreen).getResultIntent());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("fail\n支付未完成:此为支付替身,不会收款\n支付渠道: " + channels[i] + ", 金额: ￥99.00",
					shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
	}

	@Test
	public void totalAddsTheEveningSurchargeTakesTheCouponAndNeverGoesBelowOneFen() {
		Intent intent = new Intent().putExtra("BloomName", "花").putExtra("BloomPrice", "￥13.19").putExtra("BloomId", "c001")
				.putExtra("detailPhotoPaths", new String[]{"http://shop.example/img/rose-1.png"});
		OrderDetailActivity order = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		// A coupon of 1314 fen against ￥13.19 leaves 13.19 - 13.14 = ￥0.05.
		chooseCoupon(order, 1314);
		see(order, R.id.txt_total_price, "总计:￥0.05");
		chooseSlot(order, "晚上(18:00-21:00)");
		// The evening slot adds 25.00: 0.05 + 25.00 = 25.05. Without the coupon it is 13.19 +
		// 25.00 = 38.19, and the morning slot drops the surcharge back to 13.19.
		see(order, R.id.txt_total_price, "总计:￥25.05");
		tap(order, R.id.img_delete_coupon);
		see(order, R.id.txt_total_price, "总计:￥38.19");
		chooseSlot(order, "上午(09:00-12:00)");
		see(order, R.id.txt_total_price, "总计:￥13.19");
		assertEquals(View.GONE, view(order, R.id.layout_surcharge).getVisibility());
		chooseCoupon(order, 5000);
		// A 5000 fen coupon exceeds the 13.19 price. The total is held at ￥0.01 instead of going
		// to zero or below.
		see(order, R.id.txt_total_price, "总计:￥0.01");
	}

	@Test
	public void eachStateShowsItsTextAndButtonsOnTheProgressScreenAndInTheList() {
		// Each entry is the state code, the state text, the left button and the right button, with
		// - meaning empty. The same table is checked on the progress screen and in the list row.
		String[] table = {"-1 订单已关闭 删除订单 再来一单", "0 - - -", "1 待付款 取消订单 付款", "2 已付款 联系客服 申请退款",
				"3 已确认 联系客服 申请退款", "5 开始制作 联系客服 -", "6 - - -", "7 开始配送 联系客服 -", "8 待评价 - 去评价",
				"10 完成 删除订单 再来一单", "11 退款申请中 联系客服 取消退款", "12 等待退款 联系客服 -", "13 退款完成 删除订单 再来一单"};
		ArrayList<Order> orders = new ArrayList<Order>();
		MyOrdersAdapter adapter = new MyOrdersAdapter(Robolectric.buildActivity(Activity.class).setup().get(),
				BloomChinaApplication.mImageLoader, orders);
		for (int i = 0; i < table.length; i++) {
			// The - placeholders become empty cells, and the -1 limit keeps trailing empties. For
			// example, "0 - - -" becomes "0   " and splits into {"0", "", "", ""}. The leading -1
			// of the first entry survives because no space comes before it.
			String[] cell = table[i].replaceAll(" -", " ").split(" ", -1);
			orders.add(new Order());
			orders.get(i).setState(Integer.parseInt(cell[0]));
			Intent intent = new Intent().putExtra("orderState", orders.get(i).getState());
			buttons(Robolectric.buildActivity(OrderProgressActivity.class, intent).setup().get(), cell[2], cell[3]);
			assertRow(adapter.getView(i, null, null), cell[1], cell[2], cell[3]);
		}
		// Index 9 is state 10, completed. A price of 5 fen must show as ￥0.05 when ordered again,
		// both from the row and from the progress screen.
		orders.get(9).setCommodityPrice(5); // 完成, under one yuan, no photos: order it again from the row and the progress screen
		tap(adapter.getView(9, null, null), R.id.btn_right);
		see(open(OrderDetailActivity.class), R.id.txt_price, "￥0.05");
		Intent done = new Intent().putExtra("orderState", 10).putExtra("CommodityPrice", 5);
		tap(Robolectric.buildActivity(OrderProgressActivity.class, done).setup().get(), R.id.btn_bottom_right);
		see(open(OrderDetailActivity.class), R.id.txt_price, "￥0.05");
	}

	// ---------------------------------------------------------------- helpers

	private static void chooseSlot(OrderDetailActivity order, String slot) {
		tap(order, R.id.layout_order_send_time);
		// The date is fixed; only the slot text matters for whether the surcharge applies.
		Intent data = new Intent().putExtra("DeliveryDate", "2030年01月02日").putExtra("DeliveryTime", slot);
		shadowOf(order).receiveResult(next(DateTimeChooseActivity.class), Activity.RESULT_OK, data);
	}

	private static void chooseCoupon(OrderDetailActivity order, int faceValue) {
		tap(order, R.id.layout_order_coupon);
		// The face value is in fen, so 1314 is ￥13.14.
		Intent data = new Intent().putExtra("coupon_facevalue", faceValue).putExtra("coupon_id", "k1");
		shadowOf(order).receiveResult(next(MyWalletActivity.class), Activity.RESULT_OK, data);
	}

	/** Logs in a new user with an address and an order of 向日葵·阳光 (￥99.00) made through the app's API; its id. */
	private static String newUserWithOrder(String phone) throws Exception {
		logIn(phone);
		String address = call(h -> API.addOrUpdateAddress(false, ADD_ADDRESS, null, "韩梅梅", "13900008098", "上海市 上海市 浦东新区",
				"世纪大道1号", h)).getJSONObject("object").getString("objectId");
		// The order is committed for bloom c003, quantity 1, at 9900 fen, to the address just
		// created. The order's id is read from the reply's object.
		return call(h -> API.commitOrder("http://orders.example/1.6/order/add", "c003", 1, "", "", 9900, address,
				"2030-01-02 09:00", "2030-01-02 12:00", "", "", "", true, 0, h)).getJSONObject("object").getString("objectId");
	}

	/** Opens My orders and taps the row of the named bloom; the progress screen that opens. */
	private static OrderProgressActivity openProgress(String name) {
		// Orders load asynchronously, so the wait runs until the named row exists before clicking
		// it.
		ListView list = myOrders(Robolectric.buildActivity(MyOrdersActivity.class).setup().get());
		waitFor(() -> row(list, name) >= 0);
		list.performItemClick(null, row(list, name), 0);
		return open(OrderProgressActivity.class);
	}

	private static ListView myOrders(MyOrdersActivity orders) {
		return (ListView) view(orders, R.id.listview_my_orders);
	}

	/** Row i as the list's adapter binds it now. */
	private static View item(ListView list, int i) {
		// A null convertView makes the adapter build a new row each call, so the row reflects the
		// adapter's current data.
		return list.getAdapter().getView(i, null, list);
	}

	private static int row(ListView list, String name) {
		// Returns the first row whose bloom name matches, or -1 when none does. Rows are rebuilt
		// on each probe.
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(text(item(list, i), R.id.txt_commodity_name))) {
				return i;
			}
		}
		return -1;
	}

	private static void assertRow(View row, String state, String left, String right) {
		see(row, R.id.txt_order_state, state);
		button(view(row, R.id.btn_left), left);
		button(view(row, R.id.btn_right), right);
	}

	private static void buttons(Activity progress, String left, String right) {
		button(view(progress, R.id.btn_bottom_left), left);
		button(view(progress, R.id.btn_bottom_right), right);
	}

	private static void button(View button, String label) {
		// An empty label means the button must be hidden (GONE). Otherwise it must be visible with
		// exactly that text.
		assertEquals(label.isEmpty() ? View.GONE : View.VISIBLE, button.getVisibility());
		assertTrue(label.isEmpty() || label.equals(((TextView) button).getText().toString()));
	}

	/** The next screen started of that class (others started before it are skipped), set up. */
	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, next(cls)).setup().get();
	}

	private static Intent next(Class<?> cls) {
		Intent intent;
		// Each poll removes an intent from the queue, so starts of other classes before the match
		// are consumed and lost. If no start of the class is found, an AssertionError is thrown.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/** Taps 确定 in the latest confirmation dialog. */
	private static void confirm() {
		// The dialog's confirm view is clicked directly; the always-true wait then lets the work
		// the click starts run before the caller checks results.
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		waitFor(() -> true);
	}

	private static String tomorrow() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		// The date is formatted in the default time zone and the Chinese locale, as the delivery
		// date is shown.
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(day.getTime());
	}

	/** The view of that id in an activity or a row. */
	private static View view(Object in, int id) {
		// Anything that is not an Activity is cast to View, so other types throw
		// ClassCastException.
		return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
	}

	private static void tap(Object in, int id) {
		view(in, id).performClick();
	}

	private static String text(Object in, int id) {
		return ((TextView) view(in, id)).getText().toString();
	}

	private static void see(Object in, int id, String expected) {
		assertEquals(expected, text(in, id));
	}

	/** Makes a request with the app's API and waits for the server's answer. */
	private static JSONObject call(Consumer<TextHttpResponseHandler> request) throws Exception {
		// A one-element array holds the body so the anonymous handler can set it.
		String[] reply = new String[1];
		request.accept(new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, String body) {
				reply[0] = body;
			}

			@Override
			public void onFailure(int status, Header[] headers, String body, Throwable error) {
				// A failure stores an empty JSON object so the wait still ends. Reading object
				// from it then throws JSONException in the caller.
				reply[0] = "{}";
			}
		});
		waitFor(() -> reply[0] != null);
		return new JSONObject(reply[0]);
	}
}

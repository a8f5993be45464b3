/*
 * Turns one product, passed in by intent extras, into a submitted order. It shows the product,
 * then collects a receiver, a delivery window and an optional coupon by launching picker screens
 * and reading their results in onActivityResult. Each pick updates shared fields (addressId,
 * deliveryFromDate/deliveryToDate, hasSurcharge, couponId, couponFaceValue). Time and coupon picks
 * also recompute the total through updateOrderPrice, which rewrites bloomPrice. Pressing submit
 * opens a confirmation dialog that is given the handler; a message with what == 1 runs
 * commitOrder, which validates the screen, posts the order and, on a reply holding an order
 * object, opens OrderProgressActivity and finishes.
 */
package com.valtara.bloomchina.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.DetailPhoto;
import com.valtara.bloomchina.models.Order;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交订单界面
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult in onClick and matched in onActivityResult to
	 * tell which picker answered.
	 */
	private final static int REQUEST_ORDER_RECEIVER = 0;
	private final static int REQUEST_ORDER_SEND_TIME = 1;
	private final static int REQUEST_ORDER_COUPON = 2;
	private LinearLayout layoutOrderReceiver,layoutOrderSendTime;
	private LinearLayout layoutReceiverInfo,layoutDeliveryDatetime,layoutOrderCoupon;
	private TextView txtReceiverHint,txtDeliveryTimeHint;
	private TextView txtReceiverName,txtReceiverPhone,txtReceiverAddress;
	private TextView txtDeliveryDate,txtDeliveryTime;
	private TextView txtOrderCoupon,txtCommitOrder;//购物券
	private ImageView imgAddCoupon,imgDeleteCoupon;
	private EditText editRemark,editCardMessage,editSignature;
	private LinearLayout layoutSignature,layoutSurCharge;
	/**
	 * Quantity sent with the order; nothing on this screen changes it from 1.
	 */
	private int amount = 1;
	private ImageView imgBloomLogo;
	private TextView txtBloomName,txtBloomPrice,txtPaymentPrice;
	private String bloomId;
	private String introductions;
	private String bloomName;
	/**
	 * Starts as the price extra, e.g. "￥12.50". After updateOrderPrice it holds the formatted
	 * total instead, and commitOrder parses whichever value it holds at that moment.
	 */
	private String bloomPrice;
	private String addressId;//地址id
	/**
	 * Both default to the current time in "yyyy-MM-dd HH:mm" form from initData and are replaced
	 * when a delivery window is picked.
	 */
	private String deliveryFromDate;//送货开始时间
	private String deliveryToDate;//送货结束时间
	/**
	 * Price in hundredths of the currency unit, so "￥12.50" becomes 1250; the surcharge and coupon
	 * amounts use the same unit.
	 */
	private int paymentPrice;
	/**
	 * Set when the chosen delivery window ends at 21:00; updateOrderPrice then adds 2500, shown as
	 * ￥25.00.
	 */
	private boolean hasSurcharge = false;//是否有附加费
	/**
	 * Empty means no coupon; the delete button clears it together with couponFaceValue.
	 */
	private String couponId = "";//代金券id
	private int couponFaceValue = 0;//代金券额度
	private DisplayImageOptions mDisplayImageOptions;
	private String[] detailPhotoPaths;
	private ToggleButton toggleIsAnonymity;
	/**
	 * Mirrors the toggle and is true initially, so the signature row's text is ignored unless the
	 * toggle is switched off.
	 */
	private boolean isAnonymity = true;//卡片签名是否为匿名
	private String cardName = "";//卡片签名
	/**
	 * Sent unchanged with every order, as is type.
	 */
	private String extras = "";
	private int type = 0;
	private ImageLoader mImageLoader;//UIL
	private Context mContext;
	
	/**
	 * Widgets must be bound before initData runs, since initData writes into the name, price and
	 * logo views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		initWidgets();
		initData();
	}

	private void initWidgets() {
		layoutOrderReceiver = (LinearLayout)findViewById(R.id.layout_order_receiver);
		layoutOrderSendTime = (LinearLayout)findViewById(R.id.layout_order_send_time);
		layoutOrderCoupon = (LinearLayout)findViewById(R.id.layout_order_coupon);
		layoutReceiverInfo = (LinearLayout)findViewById(R.id.layout_receiver_info);
		txtReceiverHint = (TextView)findViewById(R.id.txt_address_hint);
		txtReceiverName = (TextView)findViewById(R.id.txt_receiver_name);
		txtReceiverPhone = (TextView)findViewById(R.id.txt_receiver_phone);
		txtReceiverAddress = (TextView)findViewById(R.id.txt_receiver_address);
		txtDeliveryTimeHint = (TextView)findViewById(R.id.txt_layout_datetime_hint);
		layoutDeliveryDatetime = (LinearLayout)findViewById(R.id.layout_delivery_datetime);
		txtDeliveryDate = (TextView)findViewById(R.id.txt_delivery_date);
		txtDeliveryTime = (TextView)findViewById(R.id.txt_delivery_time);
		txtOrderCoupon = (TextView)findViewById(R.id.txt_order_coupon);
		imgAddCoupon = (ImageView)findViewById(R.id.img_add_coupon);
		imgDeleteCoupon = (ImageView)findViewById(R.id.img_delete_coupon);
		editRemark = (EditText)findViewById(R.id.edit_remark);
		editCardMessage = (EditText)findViewById(R.id.edit_card_message);
		layoutSignature = (LinearLayout)findViewById(R.id.layout_signature);
		editSignature = (EditText)findViewById(R.id.edit_signature);
		toggleIsAnonymity = (ToggleButton)findViewById(R.id.toggle_is_anonymous);
		// Checked means anonymous, so the signature row is hidden; unchecked shows the row and
		// moves focus into it so a name can be typed.
		toggleIsAnonymity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					layoutSignature.setVisibility(View.GONE);
					toggleIsAnonymity.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_order_nonymity_on));
				}else{
					layoutSignature.setVisibility(View.VISIBLE);
					toggleIsAnonymity.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_order_nonymity_off));
					editSignature.requestFocus();
				}
				isAnonymity = isChecked;
			}
		});
		
		imgBloomLogo = (ImageView)findViewById(R.id.image_logo);
		txtBloomName = (TextView)findViewById(R.id.txt_bloom_name);
		txtBloomPrice = (TextView)findViewById(R.id.txt_price);
		txtPaymentPrice = (TextView)findViewById(R.id.txt_total_price);
		layoutSurCharge = (LinearLayout)findViewById(R.id.layout_surcharge);
		txtCommitOrder = (TextView)findViewById(R.id.txt_commit_order);
		txtCommitOrder.setOnClickListener(this);
		layoutOrderReceiver.setOnClickListener(this);
		layoutOrderSendTime.setOnClickListener(this);
		layoutOrderCoupon.setOnClickListener(this);
		imgDeleteCoupon.setOnClickListener(this);
	}

	/**
	 * Reads the product extras, fills the header and sets default delivery times. The BloomPrice
	 * extra is required: a missing value fails at substring, and a missing detailPhotoPaths array
	 * fails at its length check.
	 */
	private void initData() {
		mContext = getApplicationContext();
		mImageLoader = BloomChinaApplication.mImageLoader;
		mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		Intent intent = getIntent();
		bloomId = intent.getStringExtra("BloomId");
		introductions = intent.getStringExtra("introductions");
		detailPhotoPaths = intent.getStringArrayExtra("detailPhotoPaths");
		bloomName = intent.getStringExtra("BloomName");
		bloomPrice = intent.getStringExtra("BloomPrice");
		// Drops the first character (the currency sign) and removes the decimal point, so "￥12.50"
		// becomes "1250". The parse relies on exactly one prefix character and no other
		// non-digits.
		String price = bloomPrice.substring(1, bloomPrice.length()).replaceAll("\\.", "");
		paymentPrice = Integer.parseInt(price);
		// With no photos the loader gets a null URI. The listener callbacks do nothing, so the
		// loading outcome has no effect on this screen.
		mImageLoader.displayImage(detailPhotoPaths.length == 0 ? null : detailPhotoPaths[0], imgBloomLogo, mDisplayImageOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
		txtBloomName.setText(bloomName);
		txtBloomPrice.setText(bloomPrice);
		txtPaymentPrice.setText("总计:" + bloomPrice);
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA);
		// These defaults are not enough to submit: commitOrder also requires the delivery date
		// text, which is only filled from the time picker result.
		deliveryFromDate = mSimpleDateFormat.format(Calendar.getInstance().getTime());
		deliveryToDate = mSimpleDateFormat.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * Checks that a receiver and a delivery date have been chosen, then posts the order. The
	 * receiver check reads the address text view, which is filled only by the contact picker
	 * result, the same result that assigns addressId.
	 */
	private void commitOrder(){
		String receiverAddress = txtReceiverAddress.getText().toString();
		if(PublicMethod.isEmpty(receiverAddress)){
			PublicMethod.showMessage(mContext, "请选择收货地址");
		}else{
			String deliveryDate = txtDeliveryDate.getText().toString();
			if(PublicMethod.isEmpty(deliveryDate)){
				PublicMethod.showMessage(mContext, "收货时间错误,请重新选择");
			}else{
				String url = "https://orders.example/1.6/order/add";
				// Same parsing as initData, but bloomPrice may now be the total from
				// updateOrderPrice, so totalPrice includes surcharge and coupon: "￥27.50" gives
				// 2750.
				String price = bloomPrice.substring(1, bloomPrice.length()).replaceAll("\\.", "");
				int totalPrice = Integer.parseInt(price);
				String orderRemark = editRemark.getText().toString();
				String cardMessage = editCardMessage.getText().toString();
				// The signature is taken only when not anonymous and non-empty; otherwise cardName
				// keeps its current value.
				if(!isAnonymity && !PublicMethod.isEmpty(editSignature.getText().toString())) cardName = editSignature.getText().toString();
				// The progress dialog is hidden at the start of both callbacks, before any
				// parsing.
				final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, "正在提交订单");
				API.commitOrder(url, bloomId, amount, extras, couponId, totalPrice, addressId, deliveryFromDate, deliveryToDate, cardMessage, cardName, orderRemark, isAnonymity, type, new TextHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Intent intent = new Intent();
						PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
						try {
							// The reply is expected to hold either "object" with the saved order
							// or "error" with a message. A missing required key throws
							// JSONException, which is only printed, so the user stays on this
							// screen.
							JSONObject jsonObj = new JSONObject(responseString);
							if(jsonObj.has("object")){
								JSONObject objectOrder = jsonObj.getJSONObject("object");
								Order order = new Order();
								order.setAmount(objectOrder.getInt("amount"));
								order.setName(objectOrder.getString("commodityName"));
								order.setCommodityPrice(objectOrder.getJSONObject("commodity").getInt("price"));
								order.setBloomId(objectOrder.getJSONObject("commodity").getString("objectId"));
								order.setBloomIntroductions(objectOrder.getJSONObject("commodity").getString("introduction"));
								order.setState(objectOrder.getInt("state"));
								order.setPaymentPrice(objectOrder.getInt("totalPrice"));
								ArrayList<DetailPhoto> detailPhotos = new ArrayList<DetailPhoto>();
								JSONArray arrayDetailPhotos = objectOrder.getJSONObject("commodity").getJSONArray("detailPhotos");
								for(int j = 0;j<arrayDetailPhotos.length();j++){
									JSONObject objectPhoto = arrayDetailPhotos.getJSONObject(j);
									DetailPhoto detailPhoto = new DetailPhoto();
									detailPhoto.setUrl(objectPhoto.getString("url"));
									detailPhotos.add(detailPhoto);
								}
								order.setDetailPhotos(detailPhotos);
								order.setReceiverName(objectOrder.getString("receiverName"));
								order.setReceiverPhone(objectOrder.getString("receiverPhone"));
								order.setDeliveryAddress(objectOrder.getString("deliveryAddress"));//收货地址
								// The delivery window is read from the "iso" strings of the two
								// date objects.
								order.setDeliveryDate(objectOrder.getJSONObject("deliveryFromDate").getString("iso"), objectOrder.getJSONObject("deliveryToDate").getString("iso"));
								order.setOrderNO(objectOrder.getString("orderNO"));
								order.setCreateTime(objectOrder.getString("createdAt"));
								// Coupon face value is stored only when the reply has a coupon
								// with a positive value.
								if(objectOrder.has("coupon")){
									JSONObject objectCoupon = objectOrder.getJSONObject("coupon");
									if(objectCoupon.getInt("faceValue") > 0)
										order.setCouponFaceValue(objectCoupon.getInt("faceValue"));
								}
								order.setOrderId(objectOrder.getString("objectId"));
								if(objectOrder.has("cardMessage"))
									order.setCardMessage(objectOrder.getString("cardMessage"));
								if(objectOrder.has("remark"))
									order.setRemark(objectOrder.getString("remark"));
								// This local shadows the field; the server's flag decides whether
								// the order carries cardName or an empty signature.
								boolean isAnonymity = objectOrder.getBoolean("isAnonymity");
								order.setAnonymity(isAnonymity);
								if(!isAnonymity)
									order.setSignature(objectOrder.getString("cardName"));
								else
									order.setSignature("");
								intent.setClass(mContext, OrderProgressActivity.class);
								
								intent.putExtra("orderState", order.getState());
								// The first detail photo serves as the logo; an empty list sends
								// null.
								intent.putExtra("CommodityLogoUrl", order.getDetailPhotos().isEmpty() ? null : order.getDetailPhotos().get(0).getUrl());
								intent.putExtra("CommodityName", order.getName());
								intent.putExtra("CommodityPrice", order.getCommodityPrice());
								intent.putExtra("CommodityAmount", order.getAmount());
								intent.putExtra("PaymentPrice", order.getPaymentPrice());
								intent.putExtra("CommodityId", order.getBloomId());
								intent.putExtra("CommodityIntroductions", order.getBloomIntroductions());
								intent.putExtra("ReceiverName", order.getReceiverName());
								intent.putExtra("ReceiverPhone", order.getReceiverPhone());
								intent.putExtra("ReceiverAddress", order.getDeliveryAddress());
								intent.putExtra("ReceiverTime", order.getDeliveryDate());
								intent.putExtra("OrderNo", order.getOrderNO());
								intent.putExtra("OrderId", order.getOrderId());
								intent.putExtra("OrderCreateTime", order.getCreateTime());
								intent.putExtra("PaymentManner", order.getPayMethod());//支付方式
								intent.putExtra("OrderCoupon", order.getCouponFaceValue());//代金券
								intent.putExtra("CustomerMessage", order.getCardMessage());
								intent.putExtra("CustomerComment", order.getRemark());
								intent.putExtra("CustomerSignature", order.getSignature());
								// Unlike PaymentPrice, which comes from the reply, this is the
								// locally computed total in hundredths.
								intent.putExtra("payment_price", paymentPrice);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								
								startActivity(intent);
								PublicMethod.showMessage(mContext, "提交成功");
								// Finishing removes the order form, so back navigation from the
								// progress screen does not return to it.
								OrderDetailActivity.this.finish();
							}else{
								PublicMethod.showMessage(mContext, jsonObj.getJSONObject("error").getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
						PublicMethod.showMessage(mContext, "提交失败");
					}
				});
			}
		}
	}
	
	/**
	 * Recomputes the total from the original price extra on every call, so repeated calls never
	 * stack surcharge or coupon. Example: base 1250 with the surcharge and a 1000 coupon gives
	 * 1250 + 2500 - 1000 = 2750, shown as "￥27.50".
	 */
	private void updateOrderPrice(){
		bloomPrice = getIntent().getStringExtra("BloomPrice");
		String price = bloomPrice.substring(1, bloomPrice.length()).replaceAll("\\.", "");
		paymentPrice = Integer.parseInt(price);
		if(hasSurcharge && couponFaceValue == 0)
			paymentPrice += 2500;
		else if(hasSurcharge && couponFaceValue != 0){
			paymentPrice = paymentPrice + 2500 -couponFaceValue;
			// When a coupon is applied the total is clamped to at least 1, shown as "￥0.01";
			// without a coupon no clamp is applied.
			if(paymentPrice < 1) paymentPrice = 1;
		}else if(!hasSurcharge && couponFaceValue != 0){
			paymentPrice = paymentPrice - couponFaceValue;
			if(paymentPrice < 1) paymentPrice = 1;
		}
		// Pads single-digit remainders: 2705 gives "￥27.05" rather than "￥27.5".
		if(paymentPrice%100 < 10)/*当小数位只有一位时,补零*/
			bloomPrice = "￥"+paymentPrice/100+".0"+paymentPrice%100;
		else
			bloomPrice = "￥"+paymentPrice/100+"."+paymentPrice%100;
		txtPaymentPrice.setText("总计:" + bloomPrice);
	}
	
	@Override
	public void onClick(View v) {
		// The receiver, time and coupon rows open picker screens whose results arrive in
		// onActivityResult; deleting the coupon resets it and recomputes the total right here.
		switch (v.getId()) {
		case R.id.layout_order_receiver:
			Intent intentReceiver = new Intent();
			intentReceiver.putExtra("request_type", "choose_contact");
			intentReceiver.setClass(this, MyContactsActivity.class);
			startActivityForResult(intentReceiver, REQUEST_ORDER_RECEIVER);
			break;
		case R.id.layout_order_send_time:
			Intent intentSendTime = new Intent();
			intentSendTime.setClass(this, DateTimeChooseActivity.class);
			startActivityForResult(intentSendTime, REQUEST_ORDER_SEND_TIME);
			break;
		case R.id.layout_order_coupon:
			Intent intentCoupon = new Intent();
			intentCoupon.putExtra("request_type", "choose_coupon");
			intentCoupon.setClass(this, MyWalletActivity.class);
			startActivityForResult(intentCoupon, REQUEST_ORDER_COUPON);
			break;
		case R.id.img_delete_coupon:
			imgAddCoupon.setVisibility(View.VISIBLE);
			imgDeleteCoupon.setVisibility(View.GONE);
			txtOrderCoupon.setText("选择使用代金券");
			txtOrderCoupon.setTextColor(getResources().getColor(R.color.default_font_gray));
			couponFaceValue = 0;
			couponId = "";
			updateOrderPrice();
			break;
		case R.id.txt_commit_order:
			// Submission waits for the confirmation dialog; the handler below acts on its message.
			PublicMethod.showConfirmOrderAlertDialog(OrderDetailActivity.this, handler);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns a date in the first pattern; the server request uses the second.
		String dateYear = "yyyy年MM月dd日HH:mm";
		String dateHMS = "yyyy-MM-dd HH:mm";
		// Cancelled pickers leave every field and view as it was.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_ORDER_RECEIVER:
				txtReceiverHint.setVisibility(View.GONE);
				layoutReceiverInfo.setVisibility(View.VISIBLE);
				// addressId is what gets submitted; the displayed address joins district and
				// street with a space.
				addressId = data.getStringExtra("address_id");
				txtReceiverName.setText(data.getStringExtra("receiver_name"));
				txtReceiverPhone.setText(data.getStringExtra("receiver_phone"));
				txtReceiverAddress.setText(data.getStringExtra("receiver_district") + " " + data.getStringExtra("receiver_street"));
				break;
			case REQUEST_ORDER_SEND_TIME:
				String deliveryDate = data.getStringExtra("DeliveryDate");
				String deliveryTime = data.getStringExtra("DeliveryTime");
				txtDeliveryDate.setText(deliveryDate);
				txtDeliveryTime.setText(deliveryTime);
				// Takes the text inside the parentheses, so "... (18:00-21:00)" yields
				// "18:00-21:00". Both parentheses must be present or substring throws.
				int start = deliveryTime.indexOf("(")+1;
				int end = deliveryTime.indexOf(")");
				String infoDeliveryTime = deliveryTime.substring(start, end);//取出带发货时间区间
				SimpleDateFormat deliveryDateFormat = new SimpleDateFormat(dateYear,Locale.CHINA);
				SimpleDateFormat requestDateFormat = new SimpleDateFormat(dateHMS,Locale.CHINA);
				try {
					// The date text and each bound are concatenated, parsed as one value and
					// reformatted: start 18:00 becomes deliveryFromDate and end 21:00 becomes
					// deliveryToDate.
					deliveryFromDate = requestDateFormat.format(deliveryDateFormat.parse(deliveryDate + infoDeliveryTime.split("-")[0]));
					deliveryToDate = requestDateFormat.format(deliveryDateFormat.parse(deliveryDate + infoDeliveryTime.split("-")[1]));
					// Only an end time of exactly "21:00" adds the surcharge and shows its row;
					// any other end clears it.
					if(infoDeliveryTime.split("-")[1].equals("21:00")){
						hasSurcharge = true;
						layoutSurCharge.setVisibility(View.VISIBLE);
					}else{
						hasSurcharge = false;
						bloomPrice = getIntent().getStringExtra("BloomPrice");
						layoutSurCharge.setVisibility(View.GONE);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				updateOrderPrice();
				txtDeliveryTimeHint.setVisibility(View.GONE);
				layoutDeliveryDatetime.setVisibility(View.VISIBLE);
				break;
			case REQUEST_ORDER_COUPON:
				// A missing face value defaults to 1, in the same hundredths unit as prices. The
				// label uses the same padding rule as updateOrderPrice, so 500 reads "￥5.00元".
				couponFaceValue = data.getIntExtra("coupon_facevalue", 1);
				if(couponFaceValue%100 < 10)
					txtOrderCoupon.setText("已使用代金券￥" + couponFaceValue/100 + ".0"+couponFaceValue%100 + "元");
				else
					txtOrderCoupon.setText("已使用代金券￥" + couponFaceValue/100 + "."+couponFaceValue%100 + "元");
				txtOrderCoupon.setTextColor(getResources().getColor(R.color.black));
				couponId = data.getStringExtra("coupon_id");
				imgAddCoupon.setVisibility(View.GONE);
				imgDeleteCoupon.setVisibility(View.VISIBLE);
				updateOrderPrice();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Receives the confirmation dialog's result. Only what == 1 submits; other messages fall
	 * through to the default handling.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1)
				commitOrder();
			super.handleMessage(msg);
		}
		
	};
}

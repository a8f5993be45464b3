/*
 * Shows the signed-in user's profile header and the entry points for orders, favourites, contacts,
 * wallet, settings and customer service, with a count after each of the first four labels.
 * onCreateView binds the views, fills the header from BloomChinaApplication.currentUser and starts
 * four count requests through updateWidgetsDisplay. onResume and the login result repeat that
 * refresh. onClick reads the access token on every tap and sends users without one to
 * MobileVerifyActivity instead of the chosen screen. The three request codes tie the screens
 * started for a result to the branch of onActivityResult that refreshes what that screen could
 * change.
 */
package com.valtara.bloomchina.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.activities.MobileVerifyActivity;
import com.valtara.bloomchina.activities.MyContactsActivity;
import com.valtara.bloomchina.activities.MyFavourtesActivity;
import com.valtara.bloomchina.activities.MyOrdersActivity;
import com.valtara.bloomchina.activities.MyWalletActivity;
import com.valtara.bloomchina.activities.PersonalInfoEditActivity;
import com.valtara.bloomchina.activities.SystemSettingActivity;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.User;
import com.valtara.bloomchina.utils.PublicMethod;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心fragment类
 * <p>
 */
public class PersonalCenterFragment extends Fragment implements View.OnClickListener {

	/**
	 * View fields are assigned only in onCreateView, so onClick, onResume, onActivityResult and
	 * the count callbacks all rely on it having run first.
	 */
	private LinearLayout layoutPersonalInfoEdit;// 个人信息的布局
	private LinearLayout layoutCallCustomService;// 联系客服布局
	private ImageView imgUserLogo;// 登录用户的头像
	private TextView txtUserName;//登录用户的姓名
	private TextView txtUserPhone;// 登陆用户的手机号码
	private TextView txtMyOrders;// 我的订单
	private TextView txtMyFavourites;// 我的收藏
	private TextView txtMyContacts;// 我的联系人
	private TextView txtMyWallet;// 我的钱包
	private TextView txtSystemSetting;// 系统设置

	/**
	 * Passed to startActivityForResult in onClick and matched in onActivityResult, so the three
	 * values must stay distinct.
	 */
	private static final int requestLoginVerify = 1;// 登录注册请求的requestCode
	private static final int requestInfoEdit = 2; // 个人信息编辑界面的requestCode
	private static final int requestSystemSetting = 3;// 系统设置界面的requestCode

	/**
	 * The loader is the application's shared instance; the options are built once in onCreateView
	 * and reused by onResume.
	 */
	private ImageLoader mImageLoader;// 图片加载类
	private DisplayImageOptions mDisplayImageOptions;// 显示图片的配置

	// 获取该Fragment中的视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_personal_center,
				container, false);

		// 个人信息编辑的点击
		layoutPersonalInfoEdit = (LinearLayout) rootView
				.findViewById(R.id.layout_personal_info);
		layoutPersonalInfoEdit.setOnClickListener(this);

		// 设置用户信息
		User currentUser = BloomChinaApplication.currentUser;

		txtUserName = (TextView) rootView.findViewById(R.id.txt_user_name);
		txtUserPhone = (TextView) rootView.findViewById(R.id.txt_user_phone);
		
		// currentUser is read here without a null check, so it must already be set when the view
		// is created.
		txtUserName.setText(currentUser.getNickname());
		
		String phoneNumber = currentUser.getPhoneNumber();
		// An empty phone number is treated as logged out, so the nickname is hidden and a prompt
		// takes the phone line.
		if (PublicMethod.isEmpty(phoneNumber)) {
			txtUserPhone.setText("您还没有登录");
			txtUserName.setVisibility(View.GONE);
		} else {
			// Masks the middle digits, e.g. "13812345678" becomes "138" + "****" + "5678"; the
			// number needs at least seven characters.
			String phoneNumberDisplay = phoneNumber.substring(0, 3) + "****"
					+ phoneNumber.substring(7, phoneNumber.length());
			txtUserPhone.setText(phoneNumberDisplay);
			txtUserName.setVisibility(View.VISIBLE);
		}

		// The options cache in memory and on disc, show ic_default_headview when the URL is empty
		// or loading fails, and round the bitmap with radius 150.
		mImageLoader = BloomChinaApplication.mImageLoader;

		// 设置默认头像的参数
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.ic_default_headview)
				.showImageOnFail(R.drawable.ic_default_headview)
				.displayer(new RoundedBitmapDisplayer(150)).build();

		// The avatar loads asynchronously; the listener below reacts to nothing, so the options
		// alone decide what shows on failure.
		imgUserLogo = (ImageView) rootView.findViewById(R.id.img_user_photo);

		// 开始显示图片
		mImageLoader.displayImage(currentUser.getHeadViewURL(), imgUserLogo,
				mDisplayImageOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

		// 我的订单、我的收藏、我的联系人、我的钱包、系统设置的点击
		txtMyOrders = (TextView) rootView.findViewById(R.id.txt_my_orders);
		txtMyFavourites = (TextView) rootView
				.findViewById(R.id.txt_my_favourites);
		txtMyContacts = (TextView) rootView.findViewById(R.id.txt_my_contacts);
		txtMyWallet = (TextView) rootView.findViewById(R.id.txt_my_wallet);
		txtSystemSetting = (TextView) rootView
				.findViewById(R.id.txt_system_setting);
		layoutCallCustomService = (LinearLayout) rootView
				.findViewById(R.id.layout_call_custom_service);

		// All six views share this fragment as listener, and onClick tells them apart by view id.
		txtMyOrders.setOnClickListener(this);
		txtMyFavourites.setOnClickListener(this);
		txtMyContacts.setOnClickListener(this);
		txtMyWallet.setOnClickListener(this);
		txtSystemSetting.setOnClickListener(this);
		layoutCallCustomService.setOnClickListener(this);
		
		// Fills the count labels as soon as the view exists, before any user interaction.
		updateWidgetsDisplay();
		
		return rootView;
	}

	/**
	 * 设置“我的钱包”等服务的角标显示
	 */
	private void updateWidgetsDisplay() {
		// Four independent asynchronous requests; each callback rewrites only its own label, so
		// they may finish in any order.
		updateOrderCount();
		updateFavouriteCount();
		updateContactCount();
		updateCouponCount();
	}
	
	/**
	 * 更新“我的订单”的角标显示
	 */
	private void updateOrderCount(){
		// The order count comes back split by state and is summed in onSuccess.
		String url = "http://shop.example/1.6/order/count";
		API.getMyOrderCount(url, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					int orderCount = 0;
					// "object" is expected to map each state to an integer, e.g.
					// {"object":{"a":2,"b":3}} gives 5 and the label "我的订单(5)".
					JSONObject objectOrderCount = new JSONObject(responseString)
							.getJSONObject("object");
					
					// Keys are collected into a list first, then each value is added to the total.
					ArrayList<String> arrayListStates = new ArrayList<String>();
					Iterator<String> iter = objectOrderCount.keys();
					
					while (iter.hasNext()) {
						String state = iter.next();
						arrayListStates.add(state);
					}
					
					for(String key : arrayListStates){
						orderCount += objectOrderCount.getInt(key);
					}
					
					// A total of zero shows the bare label, so no "(0)" is ever displayed.
					if (orderCount!=0) {
						txtMyOrders.setText("我的订单" + "("+ orderCount + ")");
					} else {
						txtMyOrders.setText("我的订单");
					}
					
				} catch (JSONException e) {
					// A body that is not JSON, lacks "object" or has a value getInt cannot read
					// ends here and leaves the label as it was.
					e.printStackTrace();
				}
			}
			
			// Failed requests are ignored, so the label keeps whatever text it had before.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
			}
		});
	}
	
	/**
	 * 更新“我的收藏”的角标显示
	 */
	private void updateFavouriteCount(){
		String url = "http://shop.example/1.6/commodity/favicon/count";
		API.getMyFavourtesCount(url, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					int favouriteCount = 0;
					JSONObject objectFavouriteCount = new JSONObject(responseString);

					// Here "object" is a single integer, e.g. {"object":4} gives "我的收藏(4)"; zero
					// gives the bare label.
					favouriteCount = objectFavouriteCount.getInt("object");
					
					if (favouriteCount!=0) {
						txtMyFavourites.setText("我的收藏" + "("+ favouriteCount + ")");
					} else {
						txtMyFavourites.setText("我的收藏");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
			}
		});
	}
	
	/**
	 * 更新“我的联系人”的角标显示
	 */
	private void updateContactCount(){
		String url = "http://shop.example/1.6/user/address/count";
		API.getMyContactsCount(url, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					int contactCount = 0;
					JSONObject objectContactCount = new JSONObject(responseString);

					// Same shape as the favourites count: {"object":2} gives "我的联系人(2)".
					contactCount = objectContactCount.getInt("object");
					
					if (contactCount!=0) {
						txtMyContacts.setText("我的联系人" + "("+ contactCount + ")");
					} else {
						txtMyContacts.setText("我的联系人");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
			}
		});
	}
	
	/**
	 * 更新“我的钱包”的角标显示
	 */
	private void updateCouponCount(){
		String url = "http://shop.example/1.6/coupon/count";
		// The coupon count is shown on the wallet label, e.g. {"object":3} gives "我的钱包(3)".
		API.getMyCouponCount(url, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					int couponCount = 0;
					JSONObject objectCouponCount = new JSONObject(responseString);

					couponCount = objectCouponCount.getInt("object");
					
					if (couponCount!=0) {
						txtMyWallet.setText("我的钱包" + "("+ couponCount + ")");
					} else {
						txtMyWallet.setText("我的钱包");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
			}
		});
	}

	@Override
	public void onClick(View v) {

		// Stays "" when no user is set, which the checks below treat as not logged in.
		String accessToken = "";
		User currentUser = BloomChinaApplication.currentUser;
		if (currentUser != null) {
			accessToken = currentUser.getAccess_token();
		}

		switch (v.getId()) {
		case R.id.layout_personal_info:

			Intent intentPersonalInfo = new Intent();

			// Without a token the header opens login for requestLoginVerify; otherwise it opens
			// the editor for requestInfoEdit, so onActivityResult knows which refresh to run.
			if (PublicMethod.isEmpty(accessToken)) {
				intentPersonalInfo.setClass(getActivity(),
						MobileVerifyActivity.class);

				startActivityForResult(intentPersonalInfo, requestLoginVerify);
			} else {
				intentPersonalInfo.setClass(getActivity(),
						PersonalInfoEditActivity.class);
				startActivityForResult(intentPersonalInfo, requestInfoEdit);
			}

			break;
		case R.id.txt_my_orders:

			Intent intentMyOrders = new Intent();
			// Orders, favourites, contacts and wallet share this rule: with a token they open
			// their screen, without one a toast asks for login and MobileVerifyActivity opens.
			// These are started without a request code, so onResume, not onActivityResult,
			// refreshes the header afterwards.
			if (!PublicMethod.isEmpty(accessToken)) {

				intentMyOrders.setClass(getActivity(), MyOrdersActivity.class);

			} else {

				intentMyOrders.setClass(getActivity(),
						MobileVerifyActivity.class);
				PublicMethod.showMessage(getActivity(), "请先登录~");

			}

			startActivity(intentMyOrders);

			break;
		case R.id.txt_my_favourites:

			Intent intentMyFavourites = new Intent();
			if (!PublicMethod.isEmpty(accessToken)) {

				intentMyFavourites.setClass(getActivity(),
						MyFavourtesActivity.class);

			} else {

				intentMyFavourites.setClass(getActivity(),
						MobileVerifyActivity.class);
				PublicMethod.showMessage(getActivity(), "请先登录~");

			}

			startActivity(intentMyFavourites);

			break;
		case R.id.txt_my_contacts:

			Intent intentMyContacts = new Intent();
			if (!PublicMethod.isEmpty(accessToken)) {

				intentMyContacts.setClass(getActivity(),
						MyContactsActivity.class);

			} else {

				intentMyContacts.setClass(getActivity(),
						MobileVerifyActivity.class);
				PublicMethod.showMessage(getActivity(), "请先登录~");

			}

			startActivity(intentMyContacts);

			break;
		case R.id.txt_my_wallet:

			Intent intentMyWallet = new Intent();

			if (!PublicMethod.isEmpty(accessToken)) {

				intentMyWallet.setClass(getActivity(), MyWalletActivity.class);

			} else {

				intentMyWallet.setClass(getActivity(),
						MobileVerifyActivity.class);
				PublicMethod.showMessage(getActivity(), "请先登录~");
			}

			startActivity(intentMyWallet);

			break;
		case R.id.txt_system_setting:
			Intent intentSysSetting = new Intent();
			intentSysSetting.setClass(getActivity(),
					SystemSettingActivity.class);

			// Settings is started for a result so that a logout there can clear the header and
			// counts in onActivityResult.
			startActivityForResult(intentSysSetting, requestSystemSetting);

			break;

		// 联系客服
		case R.id.layout_call_custom_service:
			// Hands the dialog to PublicMethod with the host activity as context.
			PublicMethod.showCallServiceAlertDialog(this.getActivity());
			break;
		default:
			break;
		}

	}

	/**
	 * Runs each time the fragment returns to the foreground, re-reading currentUser so changes
	 * made on other screens appear.
	 */
	@Override
	public void onResume() {

		// 设置用户信息
		User currentUser = BloomChinaApplication.currentUser;
		// As in onCreateView, currentUser is dereferenced without a null check.
		txtUserName.setText(currentUser.getNickname());
		String phoneNumber = currentUser.getPhoneNumber();
		if (PublicMethod.isEmpty(phoneNumber)) {
			txtUserPhone.setText("您还没有登录");
			txtUserName.setVisibility(View.GONE);
		} else {
			String phoneNumberDisplay = phoneNumber.substring(0, 3) + "****"
					+ phoneNumber.substring(7, phoneNumber.length());
			txtUserPhone.setText(phoneNumberDisplay);
			txtUserName.setVisibility(View.VISIBLE);
		}

		// Reloads the avatar with the options built in onCreateView; cached images are served from
		// memory or disc.
		mImageLoader.displayImage(currentUser.getHeadViewURL(), imgUserLogo,
				mDisplayImageOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
		
		// Requests the four counts again so the labels follow changes made while away.
		updateWidgetsDisplay();
		
		// The superclass call comes after the views are refreshed.
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only requestCode is checked; resultCode and data are ignored, so a cancelled screen
		// still triggers its refresh.
		switch (requestCode) {
		case requestLoginVerify:

			User currentUser = BloomChinaApplication.currentUser;
			// After the login screen a user may exist now; the header is rebuilt and the counts
			// fetched only then.
			if (currentUser != null) {
				txtUserName.setText(currentUser.getNickname());
				String phoneNumber = currentUser.getPhoneNumber();
				if (PublicMethod.isEmpty(phoneNumber)) {
					txtUserPhone.setText("您还没有登录");
					txtUserName.setVisibility(View.GONE);
				} else {
					String phoneNumberDisplay = phoneNumber.substring(0, 3)
							+ "****"
							+ phoneNumber.substring(7, phoneNumber.length());
					txtUserPhone.setText(phoneNumberDisplay);
					txtUserName.setVisibility(View.VISIBLE);
				}

				updateWidgetsDisplay();
			}

			break;
	
		// The editor can change only the nickname, so only that label is updated.
		case requestInfoEdit:
			// 显示用户的姓名
			txtUserName.setText(BloomChinaApplication.currentUser.getNickname());
			break;

		// After settings, an empty phone number is treated as logged out. The header reverts to
		// the prompt and the four labels lose their counts; with a number present nothing changes.
		case requestSystemSetting:

			String phoneNumber = BloomChinaApplication.currentUser.getPhoneNumber();
			if (PublicMethod.isEmpty(phoneNumber)) {
				txtUserPhone.setText("您还没有登录");
				txtUserName.setVisibility(View.GONE);

				txtMyOrders.setText("我的订单");
				txtMyFavourites.setText("我的收藏");
				txtMyContacts.setText("我的联系人");
				txtMyWallet.setText("我的钱包");
			}

			break;
		default:
			break;
		}
	}

}

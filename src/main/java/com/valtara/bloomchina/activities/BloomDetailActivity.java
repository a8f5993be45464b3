/*
 * Shows one product's detail screen as a vertical pager with two pages. The general page is fed
 * the product's name, id, introduction, photo paths and price from the launching intent; the other
 * page shows web content. Buttons at the bottom open a dial-out dialog, toggle the product's
 * favourite state on the server, or move on to ordering. The favourite flag, label and icon are
 * set together from the intent at startup and change only after the server confirms. Buying needs
 * a logged-in user with an access token; without one, the user is sent to verification and this
 * screen closes.
 */
package com.valtara.bloomchina.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.fragments.BloomDetailGeneralFragment;
import com.valtara.bloomchina.fragments.BloomDetailWebContentFragment;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.User;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.valtara.bloomchina.widgets.verticalviewpager.MyPagerAdapter;
import com.valtara.bloomchina.widgets.verticalviewpager.VerticalViewPager;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BloomDetailActivity extends FragmentActivity implements OnClickListener {
    private ImageView imgBack;
    private TextView txtCallCustomer;
    private TextView txtAddFavourte;
    private TextView txtBuyNow;
    private String introductions;
    private String[] detailPhotoPaths;
    private String bloomId;
    private String bloomName;
    private String bloomPrice;
    private boolean isFavicon;
	private Context mContext;
	/**
	 * Number of pager pages, matching the two fragments added in initViewPager.
	 */
	private static final int pageCount = 2;
	private VerticalViewPager mViewPager;
	private ArrayList<Fragment> fragmentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bloom_detail);
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);
		txtCallCustomer = (TextView) findViewById(R.id.txt_call_customer_service);
		txtAddFavourte = (TextView) findViewById(R.id.txt_add_to_favourte);
		txtBuyNow = (TextView) findViewById(R.id.txt_buy_now);
		txtCallCustomer.setOnClickListener(this);
		txtAddFavourte.setOnClickListener(this);
		txtBuyNow.setOnClickListener(this);
		mContext = getApplicationContext();
        Intent intent=getIntent();
        bloomId=intent.getStringExtra("BloomId");
        introductions=intent.getStringExtra("introductions");
        detailPhotoPaths=intent.getStringArrayExtra("detailPhotoPaths");
        bloomName = intent.getStringExtra("BloomName");
        bloomPrice = intent.getStringExtra("BloomPrice");
        // Initial favourite state from the caller. It picks both the label and the top icon below,
        // and later decides whether a tap adds or removes.
        isFavicon = intent.getBooleanExtra("isFavicon", false);
        if(isFavicon){
			txtAddFavourte.setText("已收藏");
		} else {
			txtAddFavourte.setText("收藏");
		}
		Drawable drawableTop = getResources().getDrawable(R.drawable.ic_add_to_favourte_n);
		if(isFavicon){
			drawableTop = getResources().getDrawable(R.drawable.ic_add_to_favourte_y);
		}
		// A drawable set through setCompoundDrawables needs bounds, so they are taken from its
		// minimum size; without bounds the icon is not drawn.
		drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
		txtAddFavourte.setCompoundDrawables(null, drawableTop, null, null);
		initViewPager();
	}

	private void initViewPager(){
		fragmentList = new ArrayList<Fragment>();
		// The general fragment receives the product data directly through initData. The web
		// fragment gets nothing here, and the adapter receives bloomId and introductions
		// separately.
		BloomDetailGeneralFragment fragmentGeneral = (BloomDetailGeneralFragment) BloomDetailGeneralFragment.instantiate(
                mContext, BloomDetailGeneralFragment.class.getName());
		fragmentGeneral.initData(this, bloomName, bloomId, introductions, detailPhotoPaths, bloomPrice);
		BloomDetailWebContentFragment fragmentWebContent = (BloomDetailWebContentFragment) BloomDetailWebContentFragment.instantiate(
                mContext, BloomDetailWebContentFragment.class.getName());
		fragmentList.add(fragmentGeneral);
		// Order matters: onActivityResult casts entry 0 to the general fragment.
		fragmentList.add(fragmentWebContent);
		mViewPager = (VerticalViewPager) findViewById(R.id.view_pager_bloom_detail);
		mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), this, pageCount, fragmentList, bloomId, introductions));
	}
	private void showCallServiceAlertDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.bloom_detail_alert_dialog, null);
		// The dialog is shown before its window content and size are set. The custom layout
		// replaces the default content and is stretched to full width with 50 px side padding.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();

		// Neither an outside tap nor back dismisses the dialog; only the cancel button closes it.
		dialog.setCancelable(false);// 点击空白处能否隐藏
		dialog.show();
		Window win = dialog.getWindow();
		win.setContentView(layout);
		win.getDecorView().setPadding(50, 0, 50, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);

		TextView txtOK = (TextView) layout
				.findViewById(R.id.txt_call);
		txtOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the dialer, so no call permission is involved.
				// NEW_TASK is set because the activity is started from the application context.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});

		TextView txtCancel = (TextView) layout
				.findViewById(R.id.txt_cancel);
		txtCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	/**
	 * requestType 0 adds and 1 removes, which selects both the hint and the endpoint. The id is
	 * sent as a one-element JSON array string, so id abc becomes ["abc"]. State changes only when
	 * the reply's object field is true; a missing field gives false and counts as failure.
	 */
	private void addOrRemoveFavourte(final int requestType){
		String dialogHint = "添加收藏";
		String url = "http://shop-api.example/1.6/commodity/favicon/add";
		if(requestType==1){
			dialogHint = "取消收藏";
			url = "http://shop-api.example/1.6/commodity/favicon/del";
		}
		final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, dialogHint);
		API.addOrRemoveFavourte(url,"[\""+bloomId+"\"]",new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  String responseString) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				try {
					JSONObject objectResult = new JSONObject(responseString);
					boolean result = objectResult.optBoolean("object");
					if(result){
						// The default icon is the not-favourite one; only a successful add swaps
						// in the favourite icon.
						Drawable drawableTop = getResources().getDrawable(R.drawable.ic_add_to_favourte_n);
						if(requestType==0){
							PublicMethod.showMessage(mContext, "添加成功");
							drawableTop = getResources().getDrawable(R.drawable.ic_add_to_favourte_y);
							isFavicon = true;
							txtAddFavourte.setText("已收藏");
						} else {
							PublicMethod.showMessage(mContext, "取消成功");
							isFavicon = false;
							txtAddFavourte.setText("收藏");
						}
						drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
						txtAddFavourte.setCompoundDrawables(null, drawableTop, null, null);
					} else {
						if(requestType==0){
							PublicMethod.showMessage(mContext, "添加失败");
						} else {
							PublicMethod.showMessage(mContext, "取消失败");
						}
					}
				} catch (JSONException e) {
					// A malformed reply only logs the error. The dialog is already hidden and no
					// message is shown.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				PublicMethod.showMessage(mContext, "请求失败");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.img_back:
				finish();
				break;
			case R.id.txt_call_customer_service:
				showCallServiceAlertDialog();
				break;
			case R.id.txt_add_to_favourte:
				// The current flag chooses the request: not a favourite adds (0), a favourite
				// removes (1).
				if(!isFavicon){
					addOrRemoveFavourte(0);
				} else {
					addOrRemoveFavourte(1);
				}
				break;
			case R.id.txt_buy_now:
				// currentUser is null when nobody is logged in. The token then stays empty and the
				// login branch runs.
				User currentUser = BloomChinaApplication.currentUser;
				String accessToken = "";
				if(currentUser != null)
					accessToken = currentUser.getAccess_token();
				if (PublicMethod.isEmpty(accessToken)) {
					Intent intentPersonalInfo = new Intent();
					intentPersonalInfo.setClass(BloomDetailActivity.this, MobileVerifyActivity.class);
					startActivity(intentPersonalInfo);
					PublicMethod.showMessage(mContext, "请先登录~");
					finish();
					return;
				}
				// Passes the same product extras on to the order screen.
				Intent intent=new Intent();
				intent.setClass(mContext, OrderDetailActivity.class);
				intent.putExtra("BloomName", bloomName);
				intent.putExtra("BloomPrice", bloomPrice);
				intent.putExtra("BloomId", bloomId);
				intent.putExtra("introductions", introductions);
				intent.putExtra("detailPhotoPaths", detailPhotoPaths);
				startActivity(intent);
				break;
			default:break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Result from the general fragment's photo viewer. The returned selIndex, defaulting
			// to 0, moves that fragment's photo pager to that position.
			case BloomDetailGeneralFragment.REQUEST_TYPE_VIEW_DETAIL:
				if (resultCode == RESULT_OK) {
					int curIndex = data.getIntExtra("selIndex", 0);
					BloomDetailGeneralFragment fragmentGeneral = (BloomDetailGeneralFragment) fragmentList.get(0);
					fragmentGeneral.viewpagerDetailPhotos.setCurrentItem(curIndex);
				}
				break;
			default:
				break;
		}
	}
}

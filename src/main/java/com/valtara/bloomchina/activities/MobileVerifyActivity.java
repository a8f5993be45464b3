/*
 * Logs a user in with a phone number and a code sent by SMS or voice. The send button and the
 * voice link each validate the number, call sendVerifyCode with a channel, and start a 60-second
 * countdown that keeps the send button unclickable. The verify button passes the number and code
 * to doVerify; parseVerifyResult turns the reply into a User, stores it on the application and
 * finishes the activity. Both send paths share one Handler, one countdown Runnable and
 * timesRemain, which the Runnable resets when it reaches zero. onDestroy removes pending ticks,
 * and a contact link opens a dialog that offers a dial intent.
 */
package com.valtara.bloomchina.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.User;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerifyActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The number must be exactly this many characters; only the length is checked, not that they
	 * are digits.
	 */
	private static final int PHONE_NUMBER_LENGTH = 11;
	/**
	 * Seconds left in the countdown; it starts at 60, loses one per tick and is set back to 60
	 * when it reaches zero.
	 */
	private int timesRemain = 60;
	private TextView txtContactUs, txtVoiceVerify;
	private EditText editPhoneNumber, editVerifyCode;	
	private Button btnSendVerifyCode, btnDoVerify;	
	private Context mContext;
	private User loginUser;
	private String userPhoneNumber;
	private Handler handler = new Handler(); 
	// Resend countdown, ticks once per second
	private Runnable runnable = new Runnable() {  
		@Override
		public void run() {   
			// Trace: the tap shows 60, the first tick one second later shows 59, and after the
			// sixtieth tick the value is 0, so the zero branch runs.
			timesRemain--;
			btnSendVerifyCode.setText("重发"+timesRemain+"s");
			if(timesRemain==0){
				// This branch does not post again, so the tick chain ends; removeCallbacks also
				// drops any other pending post of this Runnable.
				handler.removeCallbacks(runnable); 
				btnSendVerifyCode.setText("验证");
				btnSendVerifyCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corner_button));
				// Only this reset makes the send button, and so the voice link, usable again.
				btnSendVerifyCode.setClickable(true);
				timesRemain = 60;
			}else{
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_verify);				
		initWidgets();
		initData();
	}
	
	private void initWidgets()
	{
		txtContactUs = (TextView) findViewById(R.id.txt_contact_us);
		editPhoneNumber = (EditText) findViewById(R.id.edit_phone_number);
		editVerifyCode = (EditText) findViewById(R.id.edit_verify_code);
		txtVoiceVerify = (TextView) findViewById(R.id.txt_voice_verify);
		btnSendVerifyCode = (Button) findViewById(R.id.btn_send_verify_code);
		btnDoVerify = (Button) findViewById(R.id.btn_do_verify);
		
		txtContactUs.setOnClickListener(this);
		txtVoiceVerify.setOnClickListener(this);
		btnSendVerifyCode.setOnClickListener(this);
		btnDoVerify.setOnClickListener(this);	
		editPhoneNumber.requestFocus();
	}
	
	private void initData()
	{
		mContext = getApplicationContext();	
		editPhoneNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Only the button's look follows the length; clickability is not changed here,
					// and onClick checks the length again.
					if(s.toString().length() != PHONE_NUMBER_LENGTH){
						btnSendVerifyCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corner_button_gray));
					}else{
						btnSendVerifyCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corner_button));
					}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * onClick passes "ccp" from the send button and "ccpV" from the voice link.
	 */
	private void sendVerifyCode(String phoneNumber, String channel)
	{
		String requestUrl = "https://api.example/1.6/user/login/verifyCode/send";
		// On success the dialog is hidden only after the reply is parsed.
		SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, "发送验证码");	
		API.sendVerifyCode(requestUrl, phoneNumber, channel, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {				
				parseSendResult(result, sweetAlertDialog);
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// On failure the countdown keeps running; the button stays locked until it reaches
				// zero.
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				PublicMethod.showMessage(mContext, "请求失败");
			}
		});
	}
	
	private void doVerify(String phoneNumber, String verifyCode)
	{
		String requestUrl = "https://api.example/1.6/user/login/verifyCode/receive";
		SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, "验证中");
		API.doVerify(requestUrl, phoneNumber, verifyCode, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {								
				parseVerifyResult(result);				
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				PublicMethod.showMessage(mContext, "请求失败");
			}
		});
	}

	/**
	 * On success focus moves to the code field. A reply with neither "object" set to "true" nor
	 * error.message throws JSONException, which is only logged, so the user sees no message.
	 */
	private boolean parseSendResult(String result, SweetAlertDialog sweetAlertDialog)
	{
		boolean sendResult = false;
		try {
			JSONObject jsonObject = new JSONObject(result);			
			String objectResult = jsonObject.optString("object");
			// Success is the string "true" in "object"; anything else, a missing key too, shows the
			// server's error message.
			if(!PublicMethod.isEmpty(objectResult) &&  objectResult .equals("true"))
			{
				sendResult = true;			
				editVerifyCode.requestFocus();
			}else
			{
				String errorMsg = jsonObject.getJSONObject("error").getString("message");
				PublicMethod.showMessage(mContext, errorMsg);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return sendResult;
	}
	
	private void parseVerifyResult(String result)
	{					
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The presence of "object" alone counts as success; if any of the six string keys read
			// next is missing, getString throws, the catch logs it, and the activity stays open
			// without a message.
			if(jsonObject.has("object"))
			{
				JSONObject jsonUser = jsonObject.getJSONObject("object");
				String accessToken = jsonUser.getString("access_token");
				String headViewURL = jsonUser.getString("headViewURL");
				String phoneNumber = jsonUser.getString("phoneNumber");
				String nickName = jsonUser.getString("nickname");
				String userName = jsonUser.getString("username");
				String userId = jsonUser.getString("objectId");
				loginUser = new User();
				// 'Z' is matched as a literal, so the ISO time is read in the device's default
				// zone, and only its yyyy-MM-dd part is kept.
				SimpleDateFormat simpleTimeDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
				SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				if(jsonUser.has("birthday"))
				{					
					String isoTime = jsonUser.getJSONObject("birthday").getString("iso");
					loginUser.setBirthday(simpleTimeFormat.format(simpleTimeDateFormat.parse(isoTime)));
				}else
				{
					// With no birthday in the reply, today's date in yyyy-MM-dd is stored instead.
					loginUser.setBirthday(simpleTimeFormat.format(new Date()));
				}
				
				loginUser.setAccess_token(accessToken);
				loginUser.setHeadViewURL(headViewURL);
				loginUser.setPhoneNumber(phoneNumber);
				loginUser.setNickname(nickName);
				loginUser.setUserName(userName);
				loginUser.setUserId(userId);						
				// optInt returns 0 when gender is absent; 1 and 2 map to the two labels and any
				// other value maps to an empty string.
				int gender = jsonUser.optInt("gender");
				loginUser.setGender(gender == 1 ? "男" : gender == 2 ? "女" : "");
				
				// The user is stored before finish, so the screen that resumes can already read
				// it.
				BloomChinaApplication.setUserInfo(loginUser);
				finish();
			}else
			{
				String errorMsg = jsonObject.getJSONObject("error").getString("message");
				PublicMethod.showMessage(mContext, errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {			
			e.printStackTrace();
		}
	}
	
	private void showCallServiceAlertDialog()
	{
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.contact_us_alert_dialog, null);	
		   final AlertDialog dialog = new AlertDialog.Builder(this).create();
		   dialog.setCancelable(false);
		   // The dialog is shown before its window content is replaced, so the layout is set on a
		   // window that already exists.
		   dialog.show();
		   dialog.getWindow().setContentView(layout);
		   Window win = dialog.getWindow();
		   // The 50-pixel side padding keeps the full-width dialog off the screen edges.
		   win.getDecorView().setPadding(50, 0, 50, 0); 
		   WindowManager.LayoutParams lp = win.getAttributes();
		   lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		   lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		   win.setAttributes(lp);
		   TextView txtOK = (TextView) layout.findViewById(R.id.txt_call);
		   txtOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));  
				// NEW_TASK is needed because the dial intent is started from the application
				// context rather than from this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialog.dismiss();
				getApplicationContext().startActivity(intent); 	
			}
			});
		   TextView txtCancel = (TextView) layout.findViewById(R.id.txt_cancel);
		   txtCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {						
						dialog.dismiss();	
					}
				});
		   
	}
	
	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.txt_contact_us:
			showCallServiceAlertDialog();
			break;
		case R.id.btn_send_verify_code:
			// The number is read from the field on every tap, so edits made after the text watcher
			// last ran are still checked.
			userPhoneNumber = editPhoneNumber.getText().toString();
			if(userPhoneNumber.length() != PHONE_NUMBER_LENGTH)
			{
				PublicMethod.showMessage(getApplicationContext(), "请输入正确的手机号~");
			}else
			{				
				sendVerifyCode(userPhoneNumber, "ccp");
				// The countdown starts at once, whatever the request's outcome, and
				// setClickable(false) stops further taps from reaching this case.
				handler.postDelayed(runnable, 1000);
				btnSendVerifyCode.setText("重发"+timesRemain+"s");
				btnSendVerifyCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corner_button_gray));
				btnSendVerifyCode.setClickable(false);

			}
			
			break;
		case R.id.txt_voice_verify:
			userPhoneNumber = editPhoneNumber.getText().toString();
			if(userPhoneNumber.length() != PHONE_NUMBER_LENGTH)
			{
				PublicMethod.showMessage(getApplicationContext(), "请输入正确的手机号~");
			}else if(btnSendVerifyCode.isClickable())
			{
				// The voice code starts the same countdown on the send button; while it runs the
				// link sends nothing.
				sendVerifyCode(userPhoneNumber, "ccpV");
				handler.postDelayed(runnable, 1000);
				btnSendVerifyCode.setText("重发"+timesRemain+"s");
				btnSendVerifyCode.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_round_corner_button_gray));
				btnSendVerifyCode.setClickable(false);
			}
			
			break;
		case R.id.btn_do_verify:
			// The number and code are sent as typed; neither is checked for length here.
			userPhoneNumber = editPhoneNumber.getText().toString();
			String verifyCode = editVerifyCode.getText().toString();
			doVerify(userPhoneNumber, verifyCode);			
			break;
		default:
			break;
		}		
	}
	@Override
	protected void onDestroy() {
		// Removing pending ticks stops the Runnable from touching the button after the activity is
		// destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}

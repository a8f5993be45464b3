/*
 * Lets the signed-in user edit avatar, nickname, gender and birthday, starting from the shared
 * application user and saving through an HTTP profile update. Tapping a row opens a bottom popup
 * (avatar source or gender wheel) or the date picker. Camera and gallery results land in
 * onActivityResult, which records logoPath and previews the image. Saving first uploads any chosen
 * local image as an AVFile and passes its URL to updateUserInfo; otherwise it reuses the current
 * head URL. On a success callback the cached user and preferences are updated, and on status 200
 * result code 2 is set and the screen closes.
 */
package com.valtara.bloomchina.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.SaveCallback;
import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.User;
import com.valtara.bloomchina.utils.PreferenceUtil;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.TimePicker.WheelView;
import com.valtara.bloomchina.widgets.datedistrictpicker.TimePickerView;
import com.valtara.bloomchina.widgets.datedistrictpicker.TimePickerView.OnTimeSelectListener;
import com.valtara.bloomchina.widgets.datedistrictpicker.TimePickerView.Type;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

public class PersonalInfoEditActivity extends BaseActivity implements OnClickListener {

	private LinearLayout layoutUserLogo;
	private LinearLayout layoutNickName;
	private LinearLayout layoutGender;
	private LinearLayout layoutBirthday;
	private ImageView imgUserLogo;
	private ImageLoader mImageLoader;
	private EditText editNickName;
	private TextView txtPhoneNumber;
	private TextView txtGender;
	private TextView txtBirthday;
	private WheelView wheelViewGender;
	private Button btnSaveInfo;
	private User currentUser;
	private SweetAlertDialog sweetAlertDialog;
	private Context mContext;
	private TimePickerView pvTime;
	/**
	 * Capture time in milliseconds, used both by mTempPhotoUri and by the path rebuilt in
	 * onActivityResult, so the camera output file and logoPath name the same time.jpg under
	 * BloomChina on external storage.
	 */
	private long time = Calendar.getInstance().getTimeInMillis();
	private Uri mTempPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BloomChina", time + ".jpg"));
	private PopupWindow popupImgChoose;
	private PopupWindow popupGenderChoose;
	/**
	 * Last picked image URI, used only for the preview. It stays empty until a camera or gallery
	 * result arrives.
	 */
	private Uri logoUrl = Uri.parse("");
	/**
	 * Local file path of the picked avatar. It stays empty when no image was chosen, which makes
	 * the save skip the upload.
	 */
	private String logoPath = "";
	/**
	 * Index chosen on the gender wheel, written by the confirm button. updateUserInfo derives its
	 * own value from the gender text instead.
	 */
	private int genderType = 1;
	private DisplayImageOptions mDisplayImageOptions;
	/**
	 * Gender wheel items. Index 0 is also the default shown when the user has no gender, and it is
	 * the only text that maps to request value 1.
	 */
	private static final String[] WHEEL_ITEMS = {"男", "女"};

	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int GALLERY_REQUEST_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info_edit);
		currentUser = BloomChinaApplication.currentUser;
		initWidgets();
		// mContext is set after initWidgets. This works because it is read only inside click and
		// network callbacks, which run after onCreate returns.
		mContext = getApplicationContext();
	}

	/**
	 * Binds views, fills them from currentUser and wires listeners. It requires currentUser to be
	 * non-null and to have a phone number of at least seven characters.
	 */
	private void initWidgets() {
		layoutUserLogo = (LinearLayout) findViewById(R.id.layout_user_logo);
		layoutNickName = (LinearLayout) findViewById(R.id.layout_nick_name);
		layoutGender = (LinearLayout) findViewById(R.id.layout_gender);
		layoutBirthday = (LinearLayout) findViewById(R.id.layout_birthday);
		layoutUserLogo.setOnClickListener(this);
		layoutNickName.setOnClickListener(this);
		layoutGender.setOnClickListener(this);
		layoutBirthday.setOnClickListener(this);

		mImageLoader = BloomChinaApplication.mImageLoader;
		imgUserLogo = (ImageView) findViewById(R.id.img_user_logo);
		// Rounded display with a default head image for empty or failed URIs, cached in memory and
		// on disc. The same options are reused for the preview after a new image is picked.
		mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageForEmptyUri(R.drawable.ic_default_headview).showImageOnFail(R.drawable.ic_default_headview).displayer(new RoundedBitmapDisplayer(150)).build();
		mImageLoader.displayImage(currentUser.getHeadViewURL(), imgUserLogo, mDisplayImageOptions, new ImageLoadingListener() {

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
		txtPhoneNumber = (TextView) findViewById(R.id.txt_phone_number);
		editNickName = (EditText) findViewById(R.id.edittext_nickname);
		txtGender = (TextView) findViewById(R.id.txt_gender);
		txtBirthday = (TextView) findViewById(R.id.txt_birthday);
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		txtBirthday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String birthday = txtBirthday.getText().toString();
				Date birthDate;
				// A birthday that fails to parse, such as empty text, leaves the picker at its
				// previous time, which starts as today.
				try {
					birthDate = format.parse(birthday);
					pvTime.setTime(birthDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Hide the keyboard from the nickname field so it does not cover the picker.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editNickName.getWindowToken(), 0);
				pvTime.show();

			}
		});
		String phoneNumber = currentUser.getPhoneNumber();
		// Mask the middle digits of the phone number
		String phoneNumberDisplay = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, phoneNumber.length());
		txtPhoneNumber.setText(phoneNumberDisplay);
		editNickName.setText(currentUser.getNickname());
		if (PublicMethod.isEmpty(currentUser.getGender())) {
			txtGender.setText(WHEEL_ITEMS[0]);
		} else {
			txtGender.setText(currentUser.getGender());
		}
		txtBirthday.setText(currentUser.getBirthday());
		
		// Created after the birthday click listener is registered. That listener reads pvTime only
		// when clicked, by which point it exists.
		pvTime = new TimePickerView(this, Type.YEAR_MONTH_DAY);
		pvTime.setTime(new Date());
		pvTime.setCyclic(false);
		pvTime.setCancelable(true);
		pvTime.setOnTimeSelectListener(new OnTimeSelectListener() {

			public void onTimeSelect(Date date) {
				// The chosen date is kept only as yyyy-MM-dd text, which updateUserInfo sends as
				// it stands.
				txtBirthday.setText(getTime(date));
			}
		});

		btnSaveInfo = (Button) findViewById(R.id.btn_save_info);
		btnSaveInfo.setOnClickListener(this);
	}

	/**
	 * Sends the form values plus a head URL, falling back to the current head URL when logoUrl is
	 * empty. It is reached only from the save button, after sweetAlertDialog is shown, either
	 * directly or from the upload callback.
	 */
	private void updateUserInfo(String logoUrl) {
		String url = "http://api.example/1.6/user/information/update";
		String gender = txtGender.getText().toString();
		// The first wheel item sends 1 and any other text sends 2. This local shadows the
		// genderType field.
		int genderType = 2;
		if (gender.equals(WHEEL_ITEMS[0])) {
			genderType = 1;
		}
		String headViewUrl;
		final String nickName = editNickName.getText().toString();
		final String birthday = txtBirthday.getText().toString();
		if (PublicMethod.isEmpty(logoUrl)) {
			headViewUrl = currentUser.getHeadViewURL();
		} else {
			headViewUrl = logoUrl;
		}
		API.updateUserInfo(url, nickName, headViewUrl, genderType, birthday, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				// The cached user and saved preferences are updated on every success callback,
				// before the status code is checked.
				currentUser.setNickname(nickName);
				currentUser.setBirthday(birthday);
				currentUser.setHeadViewURL(headViewUrl);
				currentUser.setGender(gender);
				PreferenceUtil.saveUserInfo(mContext, currentUser);
				BloomChinaApplication.currentUser = currentUser;
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				if (statusCode == 200) {
					PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
					PublicMethod.showMessage(mContext, "保存成功");
					Intent data = new Intent();
					// Result code 2 with an empty intent tells the caller the profile changed.
					setResult(2, data);
					finish();
				} else {
					PublicMethod.showMessage(mContext, "保存失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				// On failure the dialog closes and the edits stay on screen for another try.
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				PublicMethod.showMessage(mContext, "请求失败");
			}
		});
	}

	/**
	 * Uses the same yyyy-MM-dd pattern the birthday click listener parses, so a picked date can be
	 * loaded back into the picker.
	 */
	public static String getTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		return format.format(date);
	}

	/**
	 * Each call inflates a new bottom popup and replaces popupImgChoose; onClick has already
	 * dismissed the previous one. The popup is not focusable, so taps elsewhere still reach the
	 * activity.
	 */
	public void showPopupWindowImage(final Activity activity) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mMenuView = inflater.inflate(R.layout.popup_image_choose, null);
		popupImgChoose = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupImgChoose.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupImgChoose.setAnimationStyle(android.R.style.Animation_InputMethod);
		popupImgChoose.setFocusable(false);
		popupImgChoose.update();
		OnClickListener popupClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.picture_selector_take_photo_btn:
					dismissPopupWindow(popupImgChoose);
					Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to mTempPhotoUri, and onActivityResult finds the photo
					// again by rebuilding the same path.
					takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPhotoUri);
					activity.startActivityForResult(takeIntent, CAMERA_REQUEST_CODE);
					break;
				case R.id.picture_selector_pick_picture_btn:
					dismissPopupWindow(popupImgChoose);
					// Gallery pick returns a content URI, which onActivityResult resolves to a
					// file path.
					Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
					pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					activity.startActivityForResult(pickIntent, GALLERY_REQUEST_CODE);
					break;
				case R.id.picture_selector_cancel_btn:
					dismissPopupWindow(popupImgChoose);
					break;
				default:
					break;
				}

			}
		};
		Button takePhotoBtn = (Button) mMenuView.findViewById(R.id.picture_selector_take_photo_btn);
		Button pickPictureBtn = (Button) mMenuView.findViewById(R.id.picture_selector_pick_picture_btn);
		Button cancelBtn = (Button) mMenuView.findViewById(R.id.picture_selector_cancel_btn);
		takePhotoBtn.setOnClickListener(popupClickListener);
		pickPictureBtn.setOnClickListener(popupClickListener);
		cancelBtn.setOnClickListener(popupClickListener);

	}

	private void showPopupWindowGender(final Activity activity) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mMenuView = inflater.inflate(R.layout.popup_gender_choose, null);
		popupGenderChoose = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupGenderChoose.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupGenderChoose.setAnimationStyle(android.R.style.Animation_InputMethod);
		popupGenderChoose.setFocusable(false);
		popupGenderChoose.update();
		wheelViewGender = (WheelView) mMenuView.findViewById(R.id.wheelview_gender_choose);
		wheelViewGender.setItems(Arrays.asList(WHEEL_ITEMS));
		wheelViewGender.setOffset(1);
		OnClickListener popupClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_cancle:
					dismissPopupWindow(popupGenderChoose);
					break;
				case R.id.btn_confirm:
					dismissPopupWindow(popupGenderChoose);
					// The selected index picks the label shown, so index 0 shows the first item.
					genderType = wheelViewGender.getSeletedIndex();
					txtGender.setText(WHEEL_ITEMS[genderType]);
					break;
				default:
					break;
				}

			}
		};
		Button btnCancel = (Button) mMenuView.findViewById(R.id.btn_cancle);
		Button btnConfirm = (Button) mMenuView.findViewById(R.id.btn_confirm);
		btnCancel.setOnClickListener(popupClickListener);
		btnConfirm.setOnClickListener(popupClickListener);
	}

	/**
	 * Does nothing for a null or hidden popup, so callers can dismiss either popup without
	 * checking first.
	 */
	public void dismissPopupWindow(PopupWindow popupWindow) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Every click first closes both popups and hides the keyboard, so at most one popup is
		// open at a time.
		dismissPopupWindow(popupImgChoose);
		dismissPopupWindow(popupGenderChoose);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editNickName.getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.layout_user_logo:
			showPopupWindowImage(PersonalInfoEditActivity.this);
			break;
		case R.id.layout_gender:
			showPopupWindowGender(PersonalInfoEditActivity.this);
			break;
		case R.id.btn_save_info:
			try {
				sweetAlertDialog = PublicMethod.showsweetAlertDialog(PersonalInfoEditActivity.this, "保存中");
				// Takes the last path segment, e.g. /x/BloomChina/123.jpg gives 123.jpg. An empty
				// logoPath splits to one empty segment, meaning no image was picked and no upload
				// happens.
				String fileName = logoPath.split("/")[logoPath.split("/").length - 1];
				if (PublicMethod.isEmpty(fileName)) {
					updateUserInfo(currentUser.getHeadViewURL());
				} else {
					// Upload the new avatar first, then save the profile with its URL
					final AVFile file = AVFile.withAbsoluteLocalPath(fileName, logoPath);
					// The profile update starts only from this callback, so the head URL sent
					// comes from the uploaded file rather than the local path. A failed upload
					// stops the save and the screen keeps its edits.
					file.saveInBackground(new SaveCallback() {
						@Override
						public void done(AVException e) {
							if (e != null) {
								PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
								PublicMethod.showMessage(mContext, "请求失败");
								return;
							}
							String logoUrl = file.getUrl();
							updateUserInfo(logoUrl);
						}
					});
				}

			} catch (FileNotFoundException e) {
				// If the local file can't be opened, the other fields are still saved with the
				// existing head URL.
				e.printStackTrace();
				updateUserInfo(currentUser.getHeadViewURL());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				logoUrl = mTempPhotoUri;
				// Must match the file named in mTempPhotoUri, since the camera wrote the photo
				// there.
				logoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BloomChina/" + time + ".jpg";
				break;
			case GALLERY_REQUEST_CODE:
				logoUrl = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// Resolve the content URI to a file path through the DATA column, read from the
				// first row.
				Cursor cursor = getContentResolver().query(logoUrl, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				logoPath = cursor.getString(column_index);
				cursor.close();
				break;
			default:
				break;
			}
			// Preview comes from the picked URI, while the upload later uses logoPath.
			mImageLoader.displayImage(logoUrl.toString(), imgUserLogo, mDisplayImageOptions, new ImageLoadingListener() {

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
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}

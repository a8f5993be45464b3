/*
 * Shows the system settings page, whose action here is logging out. The logout button is hidden
 * when the current user's access token is null or empty. Otherwise a click opens a bottom popup
 * whose confirm button dismisses it and calls logout. logout shows a progress dialog and calls
 * API.logout; both the success and the failure callback close the dialog and go through clearUser,
 * which removes the saved user, reloads currentUser and finishes with RESULT_OK.
 */
package com.valtara.bloomchina.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.utils.PreferenceUtil;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 系统设置: logging out (after a confirmation popup) tells the server, forgets the saved user and
 * returns RESULT_OK, so the personal centre shows the logged-out state.
 */
public class SystemSettingActivity extends BaseActivity {

	/**
	 * Kept in a field so the popup's button listeners can dismiss it; a new popup is built on each
	 * click of the logout button.
	 */
	private PopupWindow popupLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_setting);
		((TextView) findViewById(R.id.txt_page_title)).setText("系统设置");
		// The listener is attached even when the button is hidden; a GONE view gets no clicks, so
		// it only matters for logged-in users.
		View btnLogout = findViewById(R.id.btn_logout);
		// A visitor has nothing to log out of
		if (PublicMethod.isEmpty(BloomChinaApplication.currentUser.getAccess_token())) {
			btnLogout.setVisibility(View.GONE);
		}
		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLogoutPopup();
			}
		});
	}

	private void showLogoutPopup() {
		View popupView = LayoutInflater.from(this).inflate(R.layout.popup_logout_confirm, null);
		// The popup is full width and as tall as its content, and it is anchored at the bottom
		// centre of the window's decor view.
		popupLogout = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupLogout.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupView.findViewById(R.id.do_logout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is closed before logout starts, so only the progress dialog remains on
				// screen during the request.
				popupLogout.dismiss();
				logout();
			}
		});
		popupView.findViewById(R.id.cancel_logout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupLogout.dismiss();
			}
		});
	}

	private void logout() {
		// The same dialog is closed in both callbacks through hideSweetAlertDialog, which ignores
		// a dialog that is no longer showing.
		final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, "正在退出");
		// The token goes out before it is forgotten; the user is logged out here whatever the
		// server answers.
		API.logout("http://api.example/1.6/user/logout", new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				clearUser();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				clearUser();
			}
		});
	}

	private void clearUser() {
		// currentUser is replaced with whatever getUserInfo reads after the removal rather than
		// set to null here, so other screens still have an object to call getAccess_token on.
		PreferenceUtil.removeUserInfo(this);
		BloomChinaApplication.currentUser = PreferenceUtil.getUserInfo(this);
		// The result is set before finish so that it reaches the calling screen.
		setResult(RESULT_OK);
		finish();
	}
}

/*
 * Stateless static helpers shared by the screens. The confirmation dialogs go through
 * showConfirmAlertDialog: it inflates a layout, shows it through showLayoutDialog as a
 * non-cancelable, full-width dialog, and on confirm sends a Message to the caller's Handler. The
 * message carries a fixed what code and a Bundle, so the chosen action runs in the caller's
 * handleMessage. The delete, confirm-order and delete-order wrappers use what 1, cancel order uses
 * 2, the refund request 3, and cancel refund 5.
 */
package com.valtara.bloomchina.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers shared by the screens: text checks, toasts, sizes, the progress dialog and the
 * confirmation dialogs.
 */
public class PublicMethod {

	public static boolean isEmpty(String str) {
		// null and "" count as empty; a string of spaces does not.
		return str == null || str.length() == 0;
	}

	public static void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static int dp2px(Context context, int dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5
		// px, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Shows a progress dialog with the text as its title; close it with hideSweetAlertDialog.
	 */
	public static SweetAlertDialog showsweetAlertDialog(Context context, String title) {
		// The dialog is already showing when returned, and the caller keeps the reference only to
		// pass to hideSweetAlertDialog.
		SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context);
		sweetAlertDialog.setTitleText(title);
		sweetAlertDialog.show();
		return sweetAlertDialog;
	}

	public static void hideSweetAlertDialog(SweetAlertDialog sweetAlertDialog) {
		// A null dialog or one already closed is ignored, so callers can hide it from any callback
		// without checking first.
		if (sweetAlertDialog != null && sweetAlertDialog.isShowing())
			sweetAlertDialog.dismiss();
	}

	/**
	 * The introductions text is a JSON array of strings (label, text, label, text…); text that is
	 * missing or not such an array gives no entries.
	 */
	public static String[] formatToStringArray(String str) {
		if (isEmpty(str)) return new String[0];
		try {
			JSONArray array = new JSONArray(str);
			// The result has one entry per array element, in order; for example, a four-element
			// array gives two label and text pairs.
			String[] result = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				result[i] = array.getString(i);
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed text gives the same empty array as null or "", so callers can loop over
			// the result without checks.
			return new String[0];
		}
	}

	/**
	 * The handler gets what 1 with "addressId" and "selIndex", the list position passed in.
	 */
	public static void showDeleteContactAlertDialog(Context context, Handler handler, String addressId, int pos) {
		Bundle bundle = new Bundle();
		bundle.putString("addressId", addressId);
		bundle.putInt("selIndex", pos);
		showConfirmAlertDialog(context, R.layout.delete_contact_alert_dialog, handler, 1, bundle);
	}

	public static void showDeleteFavouriteAlertDialog(Context context, Handler handler, String bloomId, int pos) {
		Bundle bundle = new Bundle();
		bundle.putString("bloomId", bloomId);
		bundle.putInt("selIndex", pos);
		showConfirmAlertDialog(context, R.layout.delete_favourite_alert_dialog, handler, 1, bundle);
	}

	public static void showConfirmOrderAlertDialog(Context context, Handler handler) {
		// The handler gets what 1 with an empty Bundle.
		showConfirmAlertDialog(context, R.layout.confirm_order_alert_dialog, handler, 1, new Bundle());
	}

	public static void showDelOrderAlertDialog(Context context, Handler handler, int pos) {
		// This uses what 1, as the delete and confirm dialogs do, so a Handler can tell them apart
		// only if it serves just one of these dialogs.
		showConfirmAlertDialog(context, R.layout.del_order_alert_dialog, handler, 1, selIndex(pos));
	}

	public static void showCancelOrderAlertDialog(Context context, Handler handler, int pos) {
		// Codes 2, 3 and 5 differ, so a single order-screen Handler can tell a cancel, a refund
		// request and a refund cancel apart; each carries only "selIndex".
		showConfirmAlertDialog(context, R.layout.cancel_order_alert_dialog, handler, 2, selIndex(pos));
	}

	public static void showRequireRefundOrderAlertDialog(Context context, Handler handler, int pos) {
		showConfirmAlertDialog(context, R.layout.require_refund_order_alert_dialog, handler, 3, selIndex(pos));
	}

	public static void showCancelRefundOrderAlertDialog(Context context, Handler handler, int pos) {
		showConfirmAlertDialog(context, R.layout.cancel_refund_order_alert_dialog, handler, 5, selIndex(pos));
	}

	/**
	 * Offers to dial the customer service number (the dialer opens with it; no call is placed).
	 */
	public static void showCallServiceAlertDialog(final Context context) {
		View layout = LayoutInflater.from(context).inflate(R.layout.contact_us_alert_dialog, null);
		final AlertDialog dialog = showLayoutDialog(context, layout);
		layout.findViewById(R.id.txt_call).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
				// permission.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
				// The activity is started from the application context, which is not an Activity,
				// so FLAG_ACTIVITY_NEW_TASK is required.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialog.dismiss();
				context.getApplicationContext().startActivity(intent);
			}
		});
		layout.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Bundle holding only the list position under "selIndex", as used by the order dialogs.
	 */
	private static Bundle selIndex(int pos) {
		Bundle bundle = new Bundle();
		bundle.putInt("selIndex", pos);
		return bundle;
	}

	// txt_confirm sends what (with the bundle) to the handler and closes; txt_cancel only closes
	private static void showConfirmAlertDialog(Context context, int layoutId, final Handler handler, final int what, final Bundle data) {
		View layout = LayoutInflater.from(context).inflate(layoutId, null);
		final AlertDialog dialog = showLayoutDialog(context, layout);
		layout.findViewById(R.id.txt_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message is only queued; handleMessage runs later on the Handler's thread,
				// after this click has already dismissed the dialog.
				Message msg = handler.obtainMessage(what);
				msg.setData(data);
				handler.sendMessage(msg);
				dialog.dismiss();
			}
		});
		layout.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	// An AlertDialog builds its own content when shown, so the layout is set after show()
	private static AlertDialog showLayoutDialog(Context context, View layout) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		// Not cancelable, so Back and taps outside do not close it; only the buttons in the layout
		// do.
		dialog.setCancelable(false);
		dialog.show();
		Window win = dialog.getWindow();
		win.setContentView(layout);
		// The 50 px padding (pixels, not dp) on each side keeps the full-width dialog away from
		// the screen edges.
		win.getDecorView().setPadding(50, 0, 50, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		// These attributes are set after show() so they override the default dialog width.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);
		return dialog;
	}
}

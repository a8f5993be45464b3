/*
 * Shows a progress dialog with a title line in the alert_dialog style. The title is kept in a
 * field because the TextView exists only after onCreate, which applies any title set before it.
 * setTitleText returns the dialog so calls can be chained.
 */
package com.valtara.bloomchina.widgets.sweetalertdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.valtara.bloomchina.R;

/**
 * A progress dialog: a spinning progress view above a title line.
 */
public class SweetAlertDialog extends Dialog {
	private TextView titleText;
	private String title;

	public SweetAlertDialog(Context context) {
		super(context, R.style.alert_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sweet_alert_dialog);
		titleText = (TextView) findViewById(R.id.title_text);
		setTitleText(title);
	}

	public SweetAlertDialog setTitleText(String text) {
		title = text;
		if (titleText != null) {
			titleText.setText(text);
		}
		return this;
	}
}

package com.valtara.bloomchina.base;

import android.app.Activity;
import android.view.View;

import com.valtara.bloomchina.R;

/**
 * Parent of most screens: the top bar's back arrow (img_back), where the layout has one, closes
 * the screen.
 */
public class BaseActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		View imgBack = findViewById(R.id.img_back);
		if (imgBack != null) {
			imgBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
}

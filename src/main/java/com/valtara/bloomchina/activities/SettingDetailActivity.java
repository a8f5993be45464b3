/*
 * Shows the page named by the url extra in a WebView with JavaScript enabled.
 */
package com.valtara.bloomchina.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.base.BaseActivity;

public class SettingDetailActivity extends BaseActivity {

	private WebView webviewContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_detail);
		webviewContent = (WebView) findViewById(R.id.webview_content);
		String url = getIntent().getStringExtra("url");
		webviewContent.getSettings().setJavaScriptEnabled(true);
		webviewContent.loadUrl(url);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webviewContent.setWebViewClient(new WebViewClient());
	}

}

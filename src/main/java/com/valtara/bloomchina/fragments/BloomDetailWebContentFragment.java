/*
 * Fetches a bloom's detail page as HTML text and renders it in a WebView. The id comes either from
 * setBloomId before the view exists or from saved state when the fragment is recreated. Every view
 * creation and every call to updateLayout sends a new request. The response is loaded against
 * BASE_URL, so relative links and images in it resolve there.
 */
package com.valtara.bloomchina.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.http.API;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class BloomDetailWebContentFragment extends Fragment {
	/**
	 * Serves as both the request host and the WebView's base URL.
	 */
	private static final String BASE_URL = "http://shop.example";
	private Context mContext;
	private WebView webContent;
	private String bloomId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.page_bloom_detail_webcontent, container, false);
		webContent = (WebView) rootView.findViewById(R.id.webview_content);

		// When the fragment is recreated, the restored id replaces any id that was set before the
		// view was created.
		if (savedInstanceState != null) {
			bloomId = savedInstanceState.getString("bloomId");
		}
		updateLayout();
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// a fragment made anew from this state is not given the id again, so it keeps it here
		outState.putString("bloomId", bloomId);
	}

	private void requestBloomDetailWebcontent() {
		String requestUrl = BASE_URL + "/1.6/commodity/detail/get";
		API.genBloomDetailWebContent(requestUrl, bloomId, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The empty last argument is the history URL.
				webContent.loadDataWithBaseURL(BASE_URL, responseString, "text/html", "utf-8", "");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			}
		});
	}

	public String getBloomId() {
		return bloomId;
	}

	public void setBloomId(String bloomId) {
		this.bloomId = bloomId;
	}

	/**
	 * Public so that a caller can refetch the page after changing the id with setBloomId.
	 */
	public void updateLayout() {
		requestBloomDetailWebcontent();
	}

}

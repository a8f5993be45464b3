/*
 * Binds the user's favourite Bloom items to rows showing a photo, name, sub-name, price and a
 * buy-now button. updateCommodityLogo loads the first detail photo, resizes the view to the
 * bitmap's proportions and records the URL in the view's tag, so rebinding the same item skips the
 * reload. The buy button opens OrderDetailActivity with the item's id, introductions, photo URLs,
 * name and price. A message with what 1 posted to the public handler starts removeFavourte, which
 * drops the item from the list once the server confirms.
 */
package com.valtara.bloomchina.widgets.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.activities.OrderDetailActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Bloom;
import com.valtara.bloomchina.utils.PublicMethod;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavourtesAdapter extends BaseAdapter {
	
	/**
	 * Holds the context cast to Activity, so the constructor throws ClassCastException for any
	 * other Context.
	 */
	private Activity mContext;
	private LayoutInflater mInflater;
	private ArrayList<Bloom> myFavourtesList;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	
	/**
	 * Acts only on what 1, whose bundle must hold "bloomId" and "selIndex"; other codes are
	 * ignored.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				String bloomId = bundle.getString("bloomId");
				int position = bundle.getInt("selIndex");
				removeFavourte(bloomId,position);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public MyFavourtesAdapter(Context context, ImageLoader imageLoader,ArrayList<Bloom> myFavourtesList) {
		super();
		this.mContext = (Activity) context;
		this.myFavourtesList = myFavourtesList;
		this.mInflater = LayoutInflater.from(context);
		this.mImageLoader = imageLoader;
		// Unlike the grid, these photos are cached in memory as well as on disk.
		this.mDisplayImageOptions = new DisplayImageOptions.Builder()
										.cacheInMemory(true)
										.cacheOnDisc(true)
										.build();
	}

	@Override
	public int getCount() {
		return myFavourtesList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Bloom bloom = myFavourtesList.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_my_favourtes, null);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			viewHolder.txtSubName = (TextView) convertView.findViewById(R.id.txt_subname);
			viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			viewHolder.imgBuyNow = (ImageView) convertView.findViewById(R.id.img_buy_now);
			viewHolder.imgCommodityLogo = (ImageView) convertView.findViewById(R.id.img_commodity_image);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		updateCommodityLogo(bloom, viewHolder.imgCommodityLogo);
		responseBuyNowClick(viewHolder.imgBuyNow, position);
		viewHolder.txtName.setText(bloom.getName());
		viewHolder.txtSubName.setText(bloom.getSubName());
		viewHolder.txtPrice.setText(bloom.getPrice());
		return convertView;
	}
	
	private class ViewHolder {
		TextView txtName;
		TextView txtSubName;
		TextView txtPrice;
		ImageView imgBuyNow;
		ImageView imgCommodityLogo;
	}
	
	private void updateCommodityLogo(Bloom bloom, final ImageView imgCommodityLogo) {
		if (bloom.getDetailPhotos().size() > 0) {
			final String logoUrl = bloom.getDetailPhotos().get(0).getUrl();
			String cacheLogoUrl = "";
			if (imgCommodityLogo.getTag() != null) {
				cacheLogoUrl = imgCommodityLogo.getTag().toString();
			}
			// A view whose tag already matches this URL keeps its bitmap and layout; otherwise the
			// placeholder is shown while the new load runs.
			if (PublicMethod.isEmpty(cacheLogoUrl) || !cacheLogoUrl.equals(logoUrl)) {
				imgCommodityLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_loading_default));
				mImageLoader.displayImage(logoUrl, imgCommodityLogo, mDisplayImageOptions, new ImageLoadingListener() {
					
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
						// keep the bitmap's aspect ratio at the view's width
						int bmpWidth = loadedImage.getWidth();
						int bmpHeight = loadedImage.getHeight();
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
						// Uses the width already set in the layout params; example: width 300 with
						// a 600 by 800 bitmap gives 300*800/600 = 400. Multiplying before dividing
						// keeps integer precision.
						params.height = params.width*bmpHeight/bmpWidth;
						view.setLayoutParams(params);
						// The tag is written only after a successful load, so a failed load is
						// retried the next time the row is bound.
						view.setTag(logoUrl);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
		} else {
			// No photo: the placeholder, not the picture of the item this row showed before
			imgCommodityLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_loading_default));
			imgCommodityLogo.setTag(null);
		}
	}
	
	private void responseBuyNowClick(ImageView imgBuyNow, final int position){
		imgBuyNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, OrderDetailActivity.class);
				
				// Reads the item at tap time by position rather than the item bound with the row.
				Bloom bloomSelect = myFavourtesList.get(position);
				intent.putExtra("BloomId", bloomSelect.getId());
				intent.putExtra("introductions", bloomSelect.getIntroductions());
				// One URL is passed per detail photo, in list order; an item with no photos sends
				// a zero-length array.
				String[] detailPaths = new String[bloomSelect.getDetailPhotos().size()];
				for (int i = 0; i < detailPaths.length; i++) {
					detailPaths[i] = bloomSelect.getDetailPhotos().get(i).getUrl();
				}
				intent.putExtra("detailPhotoPaths", detailPaths);
				intent.putExtra("BloomName", bloomSelect.getName());
				intent.putExtra("BloomPrice", bloomSelect.getPrice());
				mContext.startActivity(intent);
			}
		});
	}
	
	// 网络请求部分
	private void removeFavourte(final String bloomId,final int position) {
		// Taken now: another removal answered first would shift the positions
		final Bloom bloom = myFavourtesList.get(position);
		// The body is a JSON array holding the single id as a string, in the same format the
		// grid's favourite request uses.
		API.addOrRemoveFavourte("http://shop-api.example/1.6/commodity/favicon/del","[\""+ bloomId + "\"]",
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject jsonObject = new JSONObject(responseString);
							// optBoolean gives false for a missing or non-boolean "object", so
							// such a reply leaves the list untouched.
							boolean result = jsonObject.optBoolean("object");
							if (result) {
								// Removes by object rather than by index, then redraws so the row
								// disappears.
								myFavourtesList.remove(bloom);
								notifyDataSetChanged();
						    }
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
					}
				});
	}
}

/*
 * Shows one bloom's general details: a swipeable photo pager with a one-based position counter,
 * its name and price, and up to four labelled info sections parsed from an introduction string.
 * The host must call initData before the view is created, because onCreateView reads the photo
 * array and the adapter uses the image loader and display options that initData sets. Tapping a
 * photo opens BloomImagesActivity through the host activity, passing the full URL list and the
 * tapped index.
 */
package com.valtara.bloomchina.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.activities.BloomImagesActivity;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.utils.PublicMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class BloomDetailGeneralFragment extends Fragment {
	public ViewPager viewpagerDetailPhotos;
	private Context mContext;
	private Activity mActivity;
	private String[] detailPhotoUrls;
	private String bloomId;
	private String bloomName;
	private String introductions;
	private TextView txtImageIndex;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	private String bloomPrice;
	private LinearLayout layoutMaterial;
	private LinearLayout layoutEncasement;
	private LinearLayout layoutSence;
	private LinearLayout layoutDeliveryArea;
	private TextView txtMaterial;
	private TextView txtEncasement;
	private TextView txtSence;
	private TextView txtDeliveryArea;
	private TextView txtName;
	private TextView txtPrice;
	/**
	 * Request code for the photo viewer launch. The launch goes through mActivity, so the host
	 * activity's onActivityResult receives it, not this fragment's.
	 */
	public static final int REQUEST_TYPE_VIEW_DETAIL = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = inflater.getContext();
		View rootView = inflater.inflate(R.layout.page_bloom_detail_general, container, false);
		viewpagerDetailPhotos = (ViewPager) rootView.findViewById(R.id.viewpager_detail_photos);
		// initData must already have run. The adapter and the counter text below both read
		// detailPhotoUrls directly.
		MyPagerAdapter adapter = new MyPagerAdapter(detailPhotoUrls, inflater);
		viewpagerDetailPhotos.setAdapter(adapter);
		viewpagerDetailPhotos.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The counter is one-based: selecting position 1 of five photos shows 2/5.
				txtImageIndex.setText((position + 1) + "/" + detailPhotoUrls.length);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int status) {
			}
		});
		// The listener reads txtImageIndex only on a later page change, so assigning it after
		// registration is enough.
		txtImageIndex = (TextView) rootView.findViewById(R.id.txt_img_index);
		// The starting text assumes the pager opens on its first photo.
		txtImageIndex.setText("1/" + detailPhotoUrls.length);
		layoutMaterial = (LinearLayout) rootView.findViewById(R.id.layout_material);
		layoutEncasement = (LinearLayout) rootView.findViewById(R.id.layout_encasement);
		layoutSence = (LinearLayout) rootView.findViewById(R.id.layout_sence);
		layoutDeliveryArea = (LinearLayout) rootView.findViewById(R.id.layout_delivery_area);
		txtMaterial = (TextView) rootView.findViewById(R.id.txt_material);
		txtEncasement = (TextView) rootView.findViewById(R.id.txt_encasement);
		txtSence = (TextView) rootView.findViewById(R.id.txt_sence);
		txtDeliveryArea = (TextView) rootView.findViewById(R.id.txt_delivery_area);

		txtName = (TextView) rootView.findViewById(R.id.txt_name);
		txtPrice = (TextView) rootView.findViewById(R.id.txt_price);
		// This runs after every view lookup above, because updateWidgets writes into all of those
		// views.
		updateWidgets();
		return rootView;
	}

	/**
	 * Stores the data the view will show and picks up the application-wide image loader. It must
	 * be called before onCreateView.
	 */
	public void initData(Activity activity, String bloomName, String bloomId, String introductions,
			String[] detailPhotos, String price) {
		this.bloomName = bloomName;
		this.bloomId = bloomId;
		this.introductions = introductions;
		this.detailPhotoUrls = detailPhotos;
		this.bloomPrice = price;
		mActivity = activity;
		mImageLoader = BloomChinaApplication.mImageLoader;
		// Photos are cached in memory and on disk, so a page that is rebuilt can be served from
		// the cache.
		mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	}

	private void updateWidgets() {
		txtName.setText(bloomName);
		txtPrice.setText(bloomPrice);

		// Entries come as label/text pairs; a recognised label also consumes the text after it
		String[] detailMsg = PublicMethod.formatToStringArray(introductions);
		int index = 0;
		// The loop stops one entry short of the end so that detailMsg[index + 1] stays in range.
		// An array with zero or one entries shows no sections.
		while (index < detailMsg.length - 1) {
			String msg = detailMsg[index + 1];
			// The regex matches a literal backslash followed by n, not a newline character. The
			// pieces are then rejoined with real newlines, so the four characters a\nb become two
			// lines, a and b.
			String[] msgSplits = msg.split("\\\\n");

			String finalMsg = "";
			for (int i = 0; i < msgSplits.length; i++) {
				finalMsg += msgSplits[i];
				if (i != msgSplits.length - 1) {
					finalMsg += "\n";
				}
			}

			// Each label is accepted with or without a space between its two characters. Trace for
			// [label, text, label, text]: a match at 0 skips to 2, the next match ends the loop at
			// 4. Only matched sections are made visible here.
			if (detailMsg[index].equals("花 材") || detailMsg[index].equals("花材")) {
				layoutMaterial.setVisibility(View.VISIBLE);
				txtMaterial.setText(finalMsg);
				++index;
			} else if (detailMsg[index].equals("包 装") || detailMsg[index].equals("包装")) {
				layoutEncasement.setVisibility(View.VISIBLE);
				txtEncasement.setText(finalMsg);
				++index;
			} else if (detailMsg[index].equals("场 景") || detailMsg[index].equals("场景")) {
				layoutSence.setVisibility(View.VISIBLE);
				txtSence.setText(finalMsg);
				++index;
			} else if (detailMsg[index].equals("配 送") || detailMsg[index].equals("配送")) {
				layoutDeliveryArea.setVisibility(View.VISIBLE);
				txtDeliveryArea.setText(finalMsg);
				++index;
			}
			// For an unrecognised label only this step runs, so the next pass treats the entry
			// after it as a label.
			++index;
		}

	}

	/**
	 * Each page's inflated layout doubles as its page key, which is why isViewFromObject uses an
	 * identity check.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private String[] imgUrls;
		private LayoutInflater inflater;

		public MyPagerAdapter(String[] detailPhotoUrls, LayoutInflater inflater) {
			imgUrls = detailPhotoUrls;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return imgUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View imageLayout = inflater.inflate(R.layout.viewpager_item_bloom_detail, null);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.img_bloom_detail_item);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// This loads from the outer field. getCount instead counts imgUrls, which was given
			// that same array when the adapter was built.
			mImageLoader.displayImage(detailPhotoUrls[position], imageView, mDisplayImageOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {

				}

				@Override
				public void onLoadingComplete(String arg0, View view, Bitmap arg2) {

				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

				}

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}
			});
			// The page is added to the container before it is returned, as PagerAdapter requires.
			container.addView(imageLayout);
			imageLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("detailPhotoUrls", detailPhotoUrls);
					// position is final, so each page's listener keeps its own index.
					intent.putExtra("selIndex", position);
					intent.setClass(mContext, BloomImagesActivity.class);
					mActivity.startActivityForResult(intent, REQUEST_TYPE_VIEW_DETAIL);
				}
			});

			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Reverses the addView from instantiateItem when the pager drops a page from its
			// window.
			container.removeView((View) object);
		}
	}
}

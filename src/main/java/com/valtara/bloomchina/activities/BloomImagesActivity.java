/*
 * Shows a list of image URLs from the launching intent as swipeable full-screen pages, starting at
 * the passed index, with a "n/total" label that follows the current page. The inner adapter
 * inflates one page per position and loads its image through the application's shared image
 * loader. The back key and a tap on any page both finish the activity with RESULT_OK and the last
 * selected index under "selIndex", so the caller can resume from the image seen last.
 */
package com.valtara.bloomchina.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class BloomImagesActivity extends BaseActivity {
	private ViewPager viewpagerDetailPhotos;
	private String[] detailPhotoUrls;
	private TextView txtImageIndex;
	/**
	 * Zero-based index of the page on screen; it is updated by onPageSelected and returned to the
	 * caller on exit.
	 */
	private int currentSelIndex = 0;
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bloom_images);
		
		Intent intent = getIntent();
		// The caller must supply "detailPhotoUrls"; without it this is null and the adapter and
		// label code below throw on its length.
		detailPhotoUrls = intent.getStringArrayExtra("detailPhotoUrls");
		currentSelIndex = intent.getIntExtra("selIndex", 0);		
		
		mImageLoader = BloomChinaApplication.mImageLoader;
        // Images are cached on disc but not in memory, so pages swiped back into view are decoded
        // again from disc.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)                       
                .build();
        
		viewpagerDetailPhotos = (ViewPager) findViewById(R.id.viewpager_detail_photos);
		LayoutInflater inflater = LayoutInflater.from(this);
		MyPagerAdapter adapter = new MyPagerAdapter(detailPhotoUrls, inflater);		
		viewpagerDetailPhotos.setAdapter(adapter);		
		// The current item is set before the listener is attached, so the first page fires no
		// onPageSelected; the label is therefore set directly after txtImageIndex is found.
		viewpagerDetailPhotos.setCurrentItem(currentSelIndex);
		viewpagerDetailPhotos.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentSelIndex = position;
				// The label is 1-based: position 2 of 5 URLs shows "3/5". txtImageIndex is
				// assigned later in onCreate, before any swipe can call this.
				txtImageIndex.setText(String.valueOf(position+1) + "/" + detailPhotoUrls.length);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {				
			}
		});
		
		txtImageIndex = (TextView) findViewById(R.id.txt_img_index);
		txtImageIndex.setText(String.valueOf(currentSelIndex+1) + "/" + detailPhotoUrls.length);
		
	}
	
	@Override
	public void onBackPressed() {
		// The same result as a page tap, so either way out reports the same index.
		Intent data = new Intent();
		data.putExtra("selIndex", currentSelIndex);
		setResult(RESULT_OK, data);
		finish();
	}

	private class MyPagerAdapter extends PagerAdapter
	{
		private String[] imgUrls;
		private LayoutInflater inflater;
		
		public MyPagerAdapter(String[] imgUrls, LayoutInflater inflater)
		{
			this.imgUrls = imgUrls;
			this.inflater = inflater;
		}
		
		@Override
		public int getCount() {			
			return imgUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {			
			// Each page is keyed by its own root view, because instantiateItem returns the view it
			// adds.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {			
			
			// Inflated without a parent; the view is attached by the explicit addView below.
			View rootView = inflater.inflate(R.layout.viewpager_item_bloom_detail, null);			
			ImageView imageView = (ImageView) rootView.findViewById(R.id.img_bloom_detail_item);
			
			// All four callbacks are empty, so loading, failure and cancel cause no change to the
			// page beyond what the loader itself does.
			mImageLoader.displayImage(detailPhotoUrls[position], imageView, mDisplayImageOptions, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {	
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {					
				}
			});
			
			container.addView(rootView);
		
			rootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap on the image page closes the viewer the same way the back key does.
					Intent data = new Intent();
					data.putExtra("selIndex", currentSelIndex);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			return rootView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {		
			// Removes the view that instantiateItem added for this position.
			container.removeView((View) object);
		}
		
	}
}

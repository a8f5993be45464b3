/*
 * Binds a list of Bloom items to a two-column grid. Each cell shows the item's first detail photo,
 * its name, sub-name and price, and a favourite toggle. getView sizes the photo view from the
 * screen width and loads the photo through the shared ImageLoader. The view's tag remembers which
 * URL is already drawn, so a recycled cell does not reload the same picture. Tapping the favourite
 * icon sends a logged-out user to MobileVerifyActivity; otherwise addOrRemoveFavourte posts to the
 * add or delete endpoint, and a true "object" in the reply flips the item's flag and its icon.
 */
package com.valtara.bloomchina.widgets.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.activities.MobileVerifyActivity;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Bloom;
import com.valtara.bloomchina.models.User;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageGridAdapter extends BaseAdapter{
	
	private Activity mActivity;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	/**
	 * The constructor replaces this with the caller's list itself, so favourite flags set here are
	 * seen by the caller too.
	 */
	private ArrayList<Bloom> arrayListBlooms = new ArrayList<Bloom>();
	
	public HomePageGridAdapter(Activity activity, Context context, ImageLoader imageLoader, ArrayList<Bloom> arrayListBlooms) {
		super();
		this.mActivity = activity;
		this.mContext = context;
		this.mImageLoader = imageLoader;
		this.mInflater = LayoutInflater.from(mContext);
		// Photos are decoded in RGB_565 with integer sub-sampling and are kept in the disk cache
		// only, not the memory cache.
		this.mDisplayImageOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(false)
		.cacheOnDisc(true).build();
		this.arrayListBlooms = arrayListBlooms;
	}

	@Override
	public int getCount() {
		return arrayListBlooms.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayListBlooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Bloom bloom = arrayListBlooms.get(position);
		final ViewHolder viewHolder;
		// A cell is inflated only when no recycled view is passed in; the ViewHolder stored in its
		// tag avoids repeating findViewById on reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.homepage_grid_item, null);
			viewHolder.imgBloomLogo = (ImageView) convertView.findViewById(R.id.img_bloom_logo);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			viewHolder.txtSubName = (TextView) convertView.findViewById(R.id.txt_sub_name);
			viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			viewHolder.imgAddFavourte = (ImageView) convertView.findViewById(R.id.img_add_to_favourte);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (arrayListBlooms.size() != 0 && bloom.getDetailPhotos().size() != 0) {
			final String currentLogoUrl = bloom.getDetailPhotos().get(0).getUrl();
			if (!PublicMethod.isEmpty(currentLogoUrl)) {
				
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				
				// two columns, 3:4 aspect ratio
				final int tagetWidth = (wm.getDefaultDisplay().getWidth() - 40)/2;
				// Example: a 1080-pixel-wide display gives (1080-40)/2 = 520 wide and 520*4/3 =
				// 693 high, with integer division dropping the remainder.
				final int scaleH = tagetWidth*4/3;
				
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) viewHolder.imgBloomLogo.getLayoutParams();
				parms.width = tagetWidth;
				parms.height = scaleH;
				viewHolder.imgBloomLogo.setLayoutParams(parms);
				
				String cacheLogoUrl = "";
				// The image view's tag holds the URL of the photo already drawn in it, and is null
				// while a load is pending or when nothing has been drawn.
				if (viewHolder.imgBloomLogo.getTag() != null) {
					cacheLogoUrl = viewHolder.imgBloomLogo.getTag().toString();
				}
				// A reused cell already showing this URL keeps its bitmap; otherwise the
				// placeholder goes in and the tag is cleared, so an unfinished load is not taken
				// for a finished one.
				if (PublicMethod.isEmpty(cacheLogoUrl) || !cacheLogoUrl.equals(currentLogoUrl)) {
					viewHolder.imgBloomLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_loading_default));
					viewHolder.imgBloomLogo.setTag(null);
					// Decodes at half the view size, for example 260 by 346 for a 520 by 693 view,
					// which keeps bitmaps small.
					final ImageSize targetImageSize = new ImageSize(tagetWidth/2, scaleH/2);
					// loaded for this view, so a load started for the row's earlier item is dropped
					mImageLoader.displayImage(
							currentLogoUrl, 
							new ImageViewAware(viewHolder.imgBloomLogo),
							mDisplayImageOptions,
							targetImageSize,
							new ImageLoadingListener() {
								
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
									// The tag is set only once the bitmap has arrived, marking
									// this view as done for currentLogoUrl.
									viewHolder.imgBloomLogo.setTag(currentLogoUrl);
									viewHolder.imgBloomLogo.setImageBitmap(loadedImage);
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							}, null);
				}
			}
		} else {
			// With no photo, any load still running for the row's earlier item is cancelled so it
			// cannot replace the placeholder.
			mImageLoader.cancelDisplayTask(viewHolder.imgBloomLogo);
			viewHolder.imgBloomLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_loading_default));
			viewHolder.imgBloomLogo.setTag(null);
		}
		viewHolder.txtName.setText(bloom.getName());
		viewHolder.txtSubName.setText(bloom.getSubName());
		viewHolder.txtPrice.setText(bloom.getPrice());
		
		boolean isFavicon = bloom.isFavicon();
		Drawable drawableTop = mContext.getResources().getDrawable(R.drawable.ic_add_to_favourte_n);
		if (isFavicon) {
			drawableTop = mContext.getResources().getDrawable(R.drawable.ic_add_to_favourte_y);
		}
		drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
		viewHolder.imgAddFavourte.setImageDrawable(drawableTop);
		viewHolder.imgAddFavourte.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the item again at tap time, so a favourite change made after this cell was
				// bound decides whether the tap adds or removes.
				Bloom bloom = arrayListBlooms.get(position);
				boolean isFavicon = bloom.isFavicon();
				
				String accessToken = "";
				User currentUser = BloomChinaApplication.currentUser;
				if (currentUser != null) {
					accessToken = currentUser.getAccess_token();
				}
				
				// A missing user or an empty token counts as logged out: a message is shown and
				// MobileVerifyActivity starts instead of any request.
				if (PublicMethod.isEmpty(accessToken)) {
					PublicMethod.showMessage(mContext, "请先登录~");
					Intent intent = new Intent();
					intent.setClass(mContext, MobileVerifyActivity.class);
					// The new-task flag lets startActivity run even when mContext is not an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}else{
					// An item that is already a favourite is removed (1); any other is added (0).
					int requestType = 0;
					if (isFavicon) {
						requestType = 1;
					}
					addOrRemoveFavourte(viewHolder.imgAddFavourte, mContext, position, requestType, bloom.getId());
				}
			}
		});
		return convertView;
	}
	
	private class ViewHolder{
		ImageView imgBloomLogo;
		TextView txtName;
		TextView txtSubName;
		TextView txtPrice;
		ImageView imgAddFavourte;
	}
	
	// requestType: 0 adds to favourites, 1 removes
	private void addOrRemoveFavourte(final ImageView imgAddFavourte, final Context context, final int position, final int requestType, String bloomId){
		// The defaults pick the add endpoint and its dialog text; requestType 1 switches both to
		// the delete ones.
		String dialogHint = "添加收藏";
		String url = "http://shop-api.example/1.6/commodity/favicon/add";
		if (requestType == 1) {
			url = "http://shop-api.example/1.6/commodity/favicon/del";
			dialogHint = "取消收藏";
		}
		// The progress dialog is hidden in both onSuccess and onFailure, so it closes once the
		// request answers either way.
		final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(mActivity, dialogHint);
		// The body is a JSON array holding the single id as a string; for example, id 42 gives
		// ["42"].
		API.addOrRemoveFavourte(url, "[\""+bloomId+"\"]", new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					// optBoolean gives false when "object" is missing or not a boolean, so such a
					// reply is reported as a failure and nothing changes.
					boolean result = jsonObject.optBoolean("object");
					if (result) {
						Drawable drawableTop = mContext.getResources().getDrawable(R.drawable.ic_add_to_favourte_n);
						if (requestType == 0) {
							PublicMethod.showMessage(mContext, "添加成功");
							drawableTop = mContext.getResources().getDrawable(R.drawable.ic_add_to_favourte_y);
							// Updating the model as well as the icon keeps the right state when
							// the cell is bound again after scrolling.
							arrayListBlooms.get(position).setFavicon(true);
						}else {
							PublicMethod.showMessage(mContext, "取消成功");
							arrayListBlooms.get(position).setFavicon(false);
						}
						drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
						imgAddFavourte.setImageDrawable(drawableTop);
					}else{
						if (requestType == 0) {
							PublicMethod.showMessage(mContext, "添加失败");
						}else {
							PublicMethod.showMessage(mContext, "取消失败");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
			}
		});
	}
}

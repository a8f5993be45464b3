/*
 * Fetches the user's favourite products, parses each into a Bloom, and lists them with
 * pull-to-refresh and swipe-to-delete. onCreate sets up the widgets and then sends the first
 * request. On success parseJsonData refills arrayListBlooms in place and updateWidget rebinds an
 * adapter to it. A tap opens BloomDetailActivity with the product's fields copied into the intent.
 * A swipe's delete button goes through a confirm dialog that gets the adapter's handler.
 */
package com.valtara.bloomchina.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Bloom;
import com.valtara.bloomchina.models.DetailPhoto;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.adapters.MyFavourtesAdapter;
import com.valtara.bloomchina.widgets.pulltorefreshview.PullToRefreshView;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.valtara.bloomchina.widgets.swipemenulistview.SwipeMenu;
import com.valtara.bloomchina.widgets.swipemenulistview.SwipeMenuCreator;
import com.valtara.bloomchina.widgets.swipemenulistview.SwipeMenuItem;
import com.valtara.bloomchina.widgets.swipemenulistview.SwipeMenuListView;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏Activity
 */

public class MyFavourtesActivity extends BaseActivity{

	/**
	 * Cleared and refilled in place by parseJsonData, and tap and delete positions index straight
	 * into it.
	 */
	private ArrayList<Bloom> arrayListBlooms = new ArrayList<Bloom>();
	private SwipeMenuListView listviewMyFavourtes;
	private MyFavourtesAdapter myAdapter;
	private PullToRefreshView mPullToRefreshView;
	private TextView txtNoItemHint;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favourtes);
		mContext = this;
		initWidgets ();
		requestMyFavourtes ();
	}
	
	/**
	 * 初始化控件
	 */
	private void initWidgets () {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh_my_favourtes);
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				requestMyFavourtes ();
			}
		});
		// No further pages are loaded, so a footer pull is ended at once to stop its loading
		// indicator.
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		});
		listviewMyFavourtes = (SwipeMenuListView) findViewById(R.id.listview_my_favourtes);
		
		// Images are loaded through the loader held by the application object.
		myAdapter = new MyFavourtesAdapter(this,BloomChinaApplication.mImageLoader,arrayListBlooms);
		listviewMyFavourtes.setAdapter(myAdapter);
		
		listviewMyFavourtes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent ();
				intent.setClass(mContext, BloomDetailActivity.class);
				Bloom selBloom = arrayListBlooms.get(position);
				intent.putExtra("BloomName",selBloom.getName());
				intent.putExtra("BloomPrice",selBloom.getPrice());
				intent.putExtra("BloomId",selBloom.getId());
				intent.putExtra("introductions",selBloom.getIntroductions());
				// The detail photo URLs are copied into a String array so they can travel as an
				// intent extra, kept in their parsed order.
				String[] detailPaths = new String[selBloom.getDetailPhotos().size()];
				for (int i = 0; i< detailPaths.length; i++) {
					detailPaths[i] = selBloom.getDetailPhotos().get(i).getUrl();
				}
				intent.putExtra("detailPhotoPaths",detailPaths);
				intent.putExtra("isFavicon", selBloom.isFavicon());
				startActivity(intent);
			}
		});

		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setWidth(PublicMethod.dp2px(mContext,120));
				deleteItem.setTitle("删除");
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				deleteItem.setBackground(R.color.bkg_system_pink);
				menu.addMenuItem(deleteItem);
			}
		};
		listviewMyFavourtes.setMenuCreator(creator);
		listviewMyFavourtes.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				Bloom bloomSelect = arrayListBlooms.get(position);
				String bloomId = bloomSelect.getId();
				// Deletion is handed to a confirm dialog with the product id, the row position and
				// the current adapter's handler.
				PublicMethod.showDeleteFavouriteAlertDialog(mContext,myAdapter.handler, bloomId, position);
				return false;
			}
		});


		listviewMyFavourtes.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				// A position of -1 means no row, so any open menu is closed; otherwise the swiped
				// row's menu is opened. onSwipeEnd does the same.
				if (position!=-1) {
					listviewMyFavourtes.smoothOpenMenu(position);
				}else {
					listviewMyFavourtes.smoothCloseMenu();
				}
			}

			@Override
			public void onSwipeEnd(int position) {
				if (position!=-1) {
					listviewMyFavourtes.smoothOpenMenu(position);
				}else {
					listviewMyFavourtes.smoothCloseMenu();
				}
			}
		});
		
		txtNoItemHint = (TextView)findViewById(R.id.txt_no_item_hint);
	}
	
	/**
	 * 获取我的收藏列表
	 */
	private void requestMyFavourtes () {
		String url = "https://shop-backend.example/1.6/commodity/favicon/search";
		// Both callbacks hide this dialog and end the header refresh, so the pull indicator stops
		// whether or not the request succeeds.
		final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(MyFavourtesActivity.this, "加载中,请稍后");
		API.requestUserFavourtes(url, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String result) {
				parseJsonData (result);
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				updateWidget ();
				mPullToRefreshView.onHeaderRefreshComplete("");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				mPullToRefreshView.onHeaderRefreshComplete("");
			}
		});
	}
	/**
	 * 解析我的收藏列表json
	 * @param result
	 */
	private void parseJsonData (String result) {
		try {
			// A body that fails here throws before clear(), so the previous favourites stay
			// listed.
			JSONObject jsonObject = new JSONObject(result);
			// "object" is read as a string and parsed again as an array, and each entry holds its
			// product under "commodity".
			JSONArray arrayBlooms = new JSONArray(jsonObject.getString("object"));
			// The list is emptied before refilling, so an empty array leaves no favourite listed.
			arrayListBlooms.clear();
			for (int i = 0; i < arrayBlooms.length(); i++) {
				JSONObject commodityContent = (JSONObject)arrayBlooms.get(i);
				JSONObject objectBloom = commodityContent.getJSONObject("commodity");
				Bloom bloom = new Bloom();
				// name and objectId are required: if one is missing getString throws, the loop
				// ends, and only the products added before it remain.
				bloom.setName(objectBloom.getString("name"));
				if (objectBloom.has("introducePic")) {
					bloom.setIntroducePic(objectBloom.getString("introducePic"));
				}
				if (objectBloom.has("detailPhotos")) {
					ArrayList<DetailPhoto> detailPhotos = new ArrayList<DetailPhoto>();
					JSONArray arrayDetailPhotos = objectBloom.getJSONArray("detailPhotos");
					for (int j = 0; j < arrayDetailPhotos.length(); j++) {
						JSONObject objectPhoto = arrayDetailPhotos.getJSONObject(j);
						DetailPhoto photo = new DetailPhoto();
						if (objectPhoto.has("name")) {
							photo.setName(objectPhoto.getString("name"));
						}
						// A photo is kept only when it has a url; it then also needs width and
						// height, or the whole parse stops.
						if (objectPhoto.has("url")) {
							photo.setUrl(objectPhoto.getString("url"));
							photo.setWidth(objectPhoto.getString("width"));
							photo.setHeight(objectPhoto.getString("height"));
							detailPhotos.add(photo);
						}
					}
					bloom.setDetailPhotos(detailPhotos);
				}
				// optBoolean gives false when isFavicon is missing or not a boolean.
				bloom.setFavicon(objectBloom.optBoolean("isFavicon"));
				bloom.setId(objectBloom.getString("objectId"));
				if (objectBloom.has("introductions")) {
					bloom.setIntroductions(objectBloom.getString("introductions"));
				}
				if (objectBloom.has("subname")) {
					bloom.setSubName(objectBloom.getString("subname"));
				}else {
					bloom.setSubName("");
				}
				if (objectBloom.has("price")) {
					String price = objectBloom.getString("price");
					// The last two characters become the fraction, so "12800" is traced to "￥128"
					// + "." + "00", giving "￥128.00".
					bloom.setPrice("￥"+price.substring(0,price.length()-2)+"."+price.substring(price.length()-2, price.length()));
				}else {
					// A missing price or subname becomes an empty string, so the adapter never
					// gets null for these fields.
					bloom.setPrice("");
				}
				
				arrayListBlooms.add(bloom);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新我的收藏列表
	 */
	private void updateWidget () {
		// The hint is shown only when no favourite is listed.
		if (arrayListBlooms.size() != 0) {
			txtNoItemHint.setVisibility(View.GONE);
		}else {
			txtNoItemHint.setVisibility(View.VISIBLE);
		}
		// The list instance has not changed, but a new adapter is still bound before the refresh
		// is signalled.
		myAdapter = new MyFavourtesAdapter(this,BloomChinaApplication.mImageLoader, arrayListBlooms);
		listviewMyFavourtes.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
	}

}

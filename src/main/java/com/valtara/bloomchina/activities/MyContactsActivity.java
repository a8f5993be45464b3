/*
 * Loads the user's saved receiver contacts from the server and shows them in a list that supports
 * pull-to-refresh and swipe-to-delete. onCreate sets up the widgets and then starts the first
 * request. On success parseJson builds a new contact list and updateWidgets binds a fresh adapter
 * to it. A tap either hands the contact back to the caller, when started with request_type
 * "choose_contact", or opens AddNewReceiverActivity to edit it. isEdit and clickedIndex, set by
 * that tap, tell onActivityResult whether to replace a row in place or append a new contact.
 */
package com.valtara.bloomchina.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Contact;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.adapters.MyContactsAdapter;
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
 * 我的联系人页面
 */

public class MyContactsActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * One request code serves both adding and editing; onActivityResult tells the two apart
	 * through isEdit, not through this code.
	 */
	private static final int REQUEST_ADD_OR_EDIT = 0;
	private PullToRefreshView mPullToRefreshView;
	private SwipeMenuListView listviewMyContacts;
	/**
	 * List positions index straight into this list. parseJson replaces the instance instead of
	 * clearing it, so an adapter is only current after updateWidgets rebinds it.
	 */
	private ArrayList<Contact> arrayListMyContacts = new ArrayList<Contact>();
	private MyContactsAdapter myAdapter;
	private Context mContext;
	private TextView txtNoItemHint;
	/**
	 * Overwritten in initWidgets by the intent extra, which is null when the caller passes none;
	 * only "choose_contact" makes a tap return a result.
	 */
	private String request_type="view_contact_detail";
	private Button btnAddNewReceiver;
	/**
	 * isEdit and clickedIndex are set together on a tap and read in onActivityResult; clickedIndex
	 * means something only while isEdit is true.
	 */
	private boolean isEdit = false;
	private int clickedIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_contacts);
		mContext = this;
		initWidgets();
		requestMyContacts();
	}
	
	private void initWidgets () {
		request_type = getIntent().getStringExtra("request_type");
		btnAddNewReceiver = (Button)findViewById(R.id.btn_add_contact);
		btnAddNewReceiver.setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh_my_contacts);
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				requestMyContacts ();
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
		listviewMyContacts = (SwipeMenuListView) findViewById(R.id.listview_my_contacts);
		myAdapter = new MyContactsAdapter(this,arrayListMyContacts);
		listviewMyContacts.setAdapter(myAdapter);
		listviewMyContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same five extra keys both return a chosen contact and prefill the editor,
				// and onActivityResult reads the same keys back.
				Contact contact = arrayListMyContacts.get(position);
				Intent data = new Intent();
				data.putExtra("receiver_district", contact.getDistrict());
				data.putExtra("receiver_street", contact.getStreet());
				data.putExtra("receiver_phone", contact.getPhoneNumber());
				data.putExtra("receiver_name", contact.getUserName());
				data.putExtra("address_id", contact.getAddressId());
				// The isEmpty test runs first, so a null request_type falls through to the edit
				// branch instead of failing in equals.
				if (!PublicMethod.isEmpty(request_type)&&request_type.equals("choose_contact")) {
					setResult(Activity.RESULT_OK,data);
					finish();
				}else {
					isEdit = true;
					// Remembered so the saved contact replaces this row rather than being
					// appended.
					clickedIndex = position;
					data.setClass(mContext, AddNewReceiverActivity.class);
					data.putExtra("isEdit", true);
					startActivityForResult(data, REQUEST_ADD_OR_EDIT);
				}
			}
		});


		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// 120 dp is converted to pixels for the delete button width.
				deleteItem.setWidth(PublicMethod.dp2px(mContext,120));
				deleteItem.setTitle("删除");
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				deleteItem.setBackground(R.color.bkg_system_pink);
				menu.addMenuItem(deleteItem);
			}
		};
		listviewMyContacts.setMenuCreator(creator);
		listviewMyContacts.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				Contact contactSelect = arrayListMyContacts.get(position);
				String addressId = contactSelect.getAddressId();
				// Deletion is handed to a confirm dialog, which gets the address id, the row
				// position and the handler of the adapter bound at that moment.
				PublicMethod.showDeleteContactAlertDialog(mContext,myAdapter.handler, addressId, position);
				return false;
			}
		});


		listviewMyContacts.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				// A position of -1 means no row, so any open menu is closed; otherwise the swiped
				// row's menu is opened. onSwipeEnd does the same.
				if (position!=-1) {
					listviewMyContacts.smoothOpenMenu(position);
				}else {
					listviewMyContacts.smoothCloseMenu();
				}
			}

			@Override
			public void onSwipeEnd(int position) {
				if (position!=-1) {
					listviewMyContacts.smoothOpenMenu(position);
				}else {
					listviewMyContacts.smoothCloseMenu();
				}
			}
		});

		txtNoItemHint = (TextView)findViewById(R.id.txt_no_item_hint);
	}
	
	private void requestMyContacts () {
		String url = "https://shop-backend.example/1.6/user/address/search";
		// Both callbacks hide this dialog and end the header refresh, so the pull indicator stops
		// whether or not the request succeeds.
		final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(MyContactsActivity.this, "加载中,请稍后");
		API.requestUserContacts(url, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String result) {
				// Parsing must come before updateWidgets, which reads the list parseJson has just
				// built.
				parseJson (result);
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				updateWidgets ();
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
	 * 解析json数据
	 * @param result
	 */
	private void parseJson (String result) {
		try {
			JSONObject json = new JSONObject(result);
			// If the body or the "object" array fails to parse, the old list stays. Each entry
			// needs bkname, phoneNumber, district, street and objectId; a missing one throws, ends
			// the loop, and keeps the contacts parsed so far.
			JSONArray arrayMyContacts = json.getJSONArray("object");
			// Every answer swaps in a new list instance, which the current adapter does not hold; an
			// empty one leaves the list empty.
			arrayListMyContacts = new ArrayList<Contact>();
			for (int i = 0; i < arrayMyContacts.length(); i++) {
				Contact contact = new Contact ();
				JSONObject objectContact = (JSONObject) arrayMyContacts.get(i);
				contact.setUserName(objectContact.getString("bkname"));
				contact.setPhoneNumber(objectContact.getString("phoneNumber"));
				contact.setDistrict(objectContact.getString("district"));
				contact.setStreet(objectContact.getString("street"));
				contact.setAddressId(objectContact.getString("objectId"));
				
				arrayListMyContacts.add(contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新我的联系人列表
	 */
	private void updateWidgets () {
		// The hint is shown only when no contact is listed.
		if (arrayListMyContacts.size() != 0) {
			txtNoItemHint.setVisibility(View.GONE);
		}else {
			txtNoItemHint.setVisibility(View.VISIBLE);
		}
		// A new adapter is bound because parseJson may have replaced the list instance that the
		// old adapter holds.
		myAdapter = new MyContactsAdapter(mContext,arrayListMyContacts);
		listviewMyContacts.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_contact:
			// An edit left without saving must not turn this add into a replace
			isEdit = false;
			Intent intent = new Intent ();
			intent.setClass(this, AddNewReceiverActivity.class);
			startActivityForResult(intent, REQUEST_ADD_OR_EDIT);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ADD_OR_EDIT:
			
			Contact contact = new Contact();
			// A result without an address_id, such as a back press from the editor, changes
			// nothing. For example, after an edit of row 2 the old row 2 is removed and the
			// returned contact is inserted at 2, while after an add it goes to the end.
			if (data!=null&&!PublicMethod.isEmpty(data.getStringExtra("address_id"))) {
				contact.setAddressId(data.getStringExtra("address_id"));
				contact.setUserName(data.getStringExtra("receiver_name"));
				contact.setPhoneNumber(data.getStringExtra("receiver_phone"));
				contact.setDistrict(data.getStringExtra("receiver_district"));
				contact.setStreet(data.getStringExtra("receiver_street"));
				if (isEdit) {
					arrayListMyContacts.remove(clickedIndex);
					arrayListMyContacts.add(clickedIndex, contact);
				}else {
					arrayListMyContacts.add(contact);
				}
				updateWidgets();
				// Reset so that a later result counts as an add unless a new tap sets it again.
				isEdit = false;
			}
			break;

		default:
			break;
		}
	}
	
}

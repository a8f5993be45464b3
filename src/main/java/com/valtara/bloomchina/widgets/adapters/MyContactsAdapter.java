/*
 * Binds a list of Contact records to rows showing name, phone, district and street, and deletes an
 * address on request. A message posted to the public handler carries the address id and the row
 * index. delAddress sends the delete call, and only a true "object" in the reply removes that
 * contact and refreshes the list.
 */
package com.valtara.bloomchina.widgets.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Contact;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyContactsAdapter extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Contact> myContactsList;
	
	/**
	 * Acts only on what 1, whose bundle must hold "addressId" and "selIndex"; other codes are
	 * ignored.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				String addressId = bundle.getString("addressId");
				int position = bundle.getInt("selIndex");
				// The index is used only to pick the contact before the request; the id alone goes
				// to the server.
				delAddress(addressId,position);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	public MyContactsAdapter(Context mContext, ArrayList<Contact> myContactsList) {
		super();
		this.mContext = mContext;
		this.myContactsList = myContactsList;
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return myContactsList.size();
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
		Contact contact = myContactsList.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_my_contacts, null);
			viewHolder.txtContactName = (TextView) convertView.findViewById(R.id.txt_contact_name);
			viewHolder.txtContactPhone = (TextView) convertView.findViewById(R.id.txt_contact_phone);
			viewHolder.txtContactDistrict = (TextView) convertView.findViewById(R.id.txt_contact_district);
			viewHolder.txtContactStreet = (TextView) convertView.findViewById(R.id.txt_contact_street);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.txtContactName.setText(contact.getUserName());
		viewHolder.txtContactPhone.setText(contact.getPhoneNumber());
		viewHolder.txtContactDistrict.setText(contact.getDistrict());
		viewHolder.txtContactStreet.setText(contact.getStreet());
		return convertView;
	}
	
	// 网络请求部分
	private void delAddress(final String addressId,final int position) {
		// Taken now: another delete answered first would shift the positions
		final Contact contact = myContactsList.get(position);
		// A failed request leaves the list as it is and shows nothing.
		API.delAddress("http://shop-api.example/1.6/user/address/del", addressId, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				try {
					JSONObject jsonObj = new JSONObject(responseString);
					// getBoolean throws when "object" is missing or not a boolean; the catch below
					// then leaves the list unchanged.
					boolean delResult = jsonObj.getBoolean("object");
					if (delResult) {
						// Removes by object rather than by index, then redraws so the row
						// disappears.
						myContactsList.remove(contact);
						notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// 联系人列表项目视图
	private class ViewHolder {
		TextView txtContactName;
		TextView txtContactPhone;
		TextView txtContactDistrict;
		TextView txtContactStreet;
	}
}

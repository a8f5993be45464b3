/*
 * Shows coupons one row each, with name, face value and expiry date. getView inflates a row only
 * when none is recycled and keeps its three text views in a ViewHolder set as the row's tag, so a
 * reused row is only refilled. The adapter keeps the caller's list rather than a copy.
 */
package com.valtara.bloomchina.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.models.Coupon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyCouponsAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private ArrayList<Coupon> myCouponsList;
	
	public MyCouponsAdapter(Context mContext, ArrayList<Coupon> myCouponsList) {
		super();
		this.myCouponsList = myCouponsList;
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return myCouponsList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Coupon coupon = myCouponsList.get(position);
		ViewHolder viewHolder;
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// views are looked up once; a reused row gives the same holder back through its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_my_coupons, null);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			viewHolder.txtFaceValue = (TextView) convertView.findViewById(R.id.txt_face_value);
			viewHolder.txtExpirationTime = (TextView) convertView.findViewById(R.id.txt_expiration_time);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.txtName.setText(coupon.getName());
		// 面值以分为单位，转换为元显示
		int faceValue = coupon.getFaceValue();
		// The face value is split into yuan and cents, and cents below 10 need a leading zero:
		// 1205 gives 12 and 5, shown as ￥12.05, while 1250 gives ￥12.50.
		if (faceValue % 100 < 10)
			viewHolder.txtFaceValue.setText("￥" + faceValue / 100 + ".0" + faceValue % 100);
		else
			viewHolder.txtFaceValue.setText("￥" + faceValue / 100 + "." + faceValue % 100);
		viewHolder.txtExpirationTime.setText("有效期至: " + formatExpirationTime(coupon.getExpirationTime()));
		return convertView;
	}
	
	// A coupon just redeemed still holds the ISO time from the server; listed ones hold yyyy.MM.dd already
	private String formatExpirationTime(String expirationTime) {
		// The ISO text is parsed and written again as year.month.day. Text that does not match the
		// ISO pattern throws ParseException and is shown unchanged.
		try {
			return new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA).parse(expirationTime));
		} catch (ParseException e) {
			return expirationTime;
		}
	}
	
	// 代金券列表项目视图
	private class ViewHolder {
		TextView txtName;
		TextView txtFaceValue;
		TextView txtExpirationTime;
	}
}

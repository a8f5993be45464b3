/*
 * Lets the user enter or edit a delivery recipient's name, phone, district and street, then sends
 * it to the server as a new or updated address. The district can be set only through a three-level
 * picker. Its province, city and zone lists are read from a local SQLite database while the screen
 * is created. The contact button fills name and phone from a contact picked in the system contacts
 * app. On save, the four inputs are copied into fields, checked and posted. A reply carrying an
 * objectId closes the screen and hands those values back to the caller.
 */
package com.valtara.bloomchina.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.centerdrawabletextview.CenterDrawableTextView;
import com.valtara.bloomchina.widgets.datedistrictpicker.OptionsPickerView;
import com.valtara.bloomchina.widgets.datedistrictpicker.bean.ProvinceBean;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewReceiverActivity extends BaseActivity implements OnClickListener {
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,Phone.CONTACT_ID };
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;
	/**
	 * Request code passed to startActivityForResult for the contact picker and matched again in
	 * onActivityResult; its value is 0.
	 */
	private static final int REQUEST_SYSTEM_CONTACT = 0x000000;// 调用系统联系人
	private TextView txtPageTitle;
	private CenterDrawableTextView txtSystemContacts;
	private Button btnSaveContact;
	private EditText editName;
	private EditText editPhone;
	private EditText editDistrict;
	private EditText editStreet;
	private SQLiteDatabase database;
	private OptionsPickerView pvOptions;
	/**
	 * Parallel picker data. options2Items.get(p) holds the city names of province p, and
	 * options3Items.get(p).get(c) holds the zone names of city c in that province. All three lists
	 * therefore share province indexes, and the inner two share city indexes.
	 */
	private ArrayList<ProvinceBean> options1Items = new ArrayList<ProvinceBean>();
	private ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<ArrayList<ArrayList<String>>>();

	/**
	 * Last picked position at each picker level, written by the select listener.
	 */
	private int selIndexOptions1 = 1;
	private int selIndexOptions2 = 1;
	private int selIndexOptions3 = 1;
	
	/**
	 * isEdit comes from the launching intent. The five strings hold the address being sent and are
	 * returned to the caller after a successful save. addressId stays empty for a new address
	 * until the server reply supplies one.
	 */
	private boolean isEdit = false;
	private String addressId = "";
	private String bkname = "";
	private String phoneNumber = "";
	private String district = "";
	private String street = "";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_receiver);
		txtPageTitle = (TextView) findViewById(R.id.txt_page_title);
		txtSystemContacts = (CenterDrawableTextView) findViewById(R.id.txt_system_contacts);
		editName = (EditText) findViewById(R.id.edit_name);
		editPhone = (EditText) findViewById(R.id.edit_mobile_phone);
		editDistrict = (EditText) findViewById(R.id.edit_district);
		editDistrict.setFocusable(false);
		editStreet = (EditText) findViewById(R.id.edit_street);
		btnSaveContact = (Button) findViewById(R.id.btn_save_contact);
		txtSystemContacts.setOnClickListener(this);
		btnSaveContact.setOnClickListener(this);
		Intent intent = getIntent();
		// When the caller sets isEdit, the title changes and the inputs are prefilled from intent
		// extras before the picker is built.
		isEdit = intent.getBooleanExtra("isEdit",false);
		if(isEdit){
			txtPageTitle.setText("编辑地址");
			initData();
		}
		// The database must be open before initDistrictSelector, because all of its queries run on
		// it.
		initDB();
		initDistrictSelector();
	}

	private void initDB() {
		// 加载数据库
		String DATABASE_FILENAME = "province_city_zone";
		String PACKAGE_NAME = "com.valtara.bloomchina";
		// The path joins the data directory and the package name. The file is opened, or created
		// if absent, and stays open until onDestroy.
		String DATABASE_PATH = "/data"
				+ Environment.getDataDirectory().getAbsolutePath() + "/"
				+ PACKAGE_NAME;
		database=SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH + "/"
				+ DATABASE_FILENAME, null);
	}
	
	/**
	 * Copies the address passed in by the caller into both the fields and the inputs, so a save
	 * without edits resends the same values. An extra that is missing yields null.
	 */
	private void initData(){
		Intent intent = getIntent();
		addressId = intent.getStringExtra("address_id");
		bkname = intent.getStringExtra("receiver_name");
		phoneNumber = intent.getStringExtra("receiver_phone");
		district = intent.getStringExtra("receiver_district");
		street = intent.getStringExtra("receiver_street");

		editName.setText(bkname);
		editPhone.setText(phoneNumber);
		editDistrict.setText(district);
		editStreet.setText(street);
	}

	/**
	 * Builds the whole province-city-zone tree during onCreate, with one city query per province
	 * and one zone query per city. Each province adds exactly one entry to options2Items and one
	 * to options3Items. This keeps the lists aligned even for a province with no cities, which
	 * gets an empty list.
	 */
	private void initDistrictSelector() {
		pvOptions = new OptionsPickerView<ProvinceBean>(this);

		options1Items = getProvinces();
		for (int i = 0; i < options1Items.size(); i++) {// 遍历省份
			ProvinceBean province = options1Items.get(i);
			ArrayList<ProvinceBean> arrayListCitys = getCitysOfProvince(String
					.valueOf(province.getId()));
			ArrayList<ArrayList<String>> listProvinceZones = new ArrayList<ArrayList<String>>();
			ArrayList<String> cityNames = new ArrayList<String>();
			ArrayList<String> zones = new ArrayList<String>();

			for (ProvinceBean city : arrayListCitys) {
				cityNames.add(city.getName());
				String cityId = String.valueOf(city.getId());
				// getZonesOfCity returns a new list for each city, so reassigning zones does not
				// alias earlier entries. The empty list created above is simply replaced.
				zones = getZonesOfCity(cityId);
				listProvinceZones.add(zones);
			}
			options2Items.add(cityNames);
			options3Items.add(listProvinceZones);
		}
		pvOptions.setPicker(options1Items, options2Items, options3Items, true);
		pvOptions.setTitle("选择城市");
		pvOptions.setCyclic(false, false, false);

		// Starts each wheel at position 1, the second entry, matching the initial selIndex values.
		pvOptions.setSelectOptions(1, 1, 1);

		pvOptions
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					// Joins province, city and zone names with no separator. For example, picks
					// (0, 2, 1) give province 0's name, then its third city, then that city's
					// second zone. The text goes into the district input, which is later sent as
					// it stands.
					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						// 返回的分别是三个级别的选中位置
						String tx = options1Items.get(options1)
								.getPickerViewText()
								+ options2Items.get(options1).get(option2)
								+ options3Items.get(options1).get(option2)
										.get(options3);
						selIndexOptions1 = options1;
						selIndexOptions2 = option2;
						selIndexOptions3 = options3;
						editDistrict.setText(tx);
					}
				});
		// editDistrict is not focusable, so a tap opens the picker instead of the keyboard. The
		// soft keyboard is closed first in case another input had it open.
		editDistrict.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editDistrict.getWindowToken(), 0);
				pvOptions.show();
			}
		});
	}

	/**
	 * Reads every row of T_Province. ProSort is stored as text and parsed into the id, which later
	 * serves as the ProID when looking up cities. A non-numeric ProSort throws
	 * NumberFormatException.
	 */
	private ArrayList<ProvinceBean> getProvinces() {
		ArrayList<ProvinceBean> listProvinces = new ArrayList<ProvinceBean>();
		ProvinceBean provinceBean = null;
		String sql = "select * from T_Province";
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			long id = Long.parseLong(cursor.getString(cursor
					.getColumnIndex("ProSort")));
			String name = cursor.getString(cursor.getColumnIndex("ProName"));
			String description = cursor.getString(cursor
					.getColumnIndex("ProRemark"));
			String others = cursor.getString(cursor.getColumnIndex("ProRemark"));
			provinceBean = new ProvinceBean(id, name, description, others);
			listProvinces.add(provinceBean);
		}
		cursor.close();
		return listProvinces;
	}

	/**
	 * Returns the cities whose ProID equals the given id, passed as a bound argument. CitySort is
	 * parsed as each city's id, ProID is kept in the fourth field, and the description is left
	 * empty.
	 */
	private ArrayList<ProvinceBean> getCitysOfProvince(String provinceId) {
		ArrayList<ProvinceBean> listCitys = new ArrayList<ProvinceBean>();
		ProvinceBean cityBean = null;
		String sql = "select * from T_City where ProID=?";
		Cursor cursor = database.rawQuery(sql, new String[] { provinceId });
		while (cursor.moveToNext()) {
			long id = Long.parseLong(cursor.getString(cursor
					.getColumnIndex("CitySort")));
			String name = cursor.getString(cursor.getColumnIndex("CityName"));
			String description = "";
			String others = cursor.getString(cursor.getColumnIndex("ProID"));
			cityBean = new ProvinceBean(id, name, description, others);
			listCitys.add(cityBean);
		}
		cursor.close();
		return listCitys;
	}

	/**
	 * Returns the zone names of the city in the cursor's order; an unknown id gives an empty list.
	 */
	private ArrayList<String> getZonesOfCity(String cityId) {
		ArrayList<String> listCitys = new ArrayList<String>();
		String sql = "select * from T_Zone where CityID=?";
		Cursor cursor = database.rawQuery(sql, new String[] { cityId });
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("ZoneName"));
			listCitys.add(name);
		}
		cursor.close();
		return listCitys;
	}
	
	/**
	 * Chooses the add or update endpoint from isEdit and sends the values captured in onClick plus
	 * addressId, which is empty for a new address. A progress dialog shows until a reply arrives,
	 * and every path through both callbacks hides it.
	 */
	private void addOrUpdateAddress(){
		String url = "http://shop-api.example/1.6/user/address/add";
		if(isEdit){
			url = "http://shop-api.example/1.6/user/address/update";
		}
		final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, "保存中,请稍后");
		API.addOrUpdateAddress(isEdit, url, addressId, bkname, phoneNumber,district,street, new TextHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				try {
					JSONObject objectResult = new JSONObject(responseString);
					// getJSONObject throws when "object" is absent, which lands in the catch below
					// with a failure message. Only a reply whose object holds objectId stores the
					// id and returns the values to the caller.
					if(objectResult.getJSONObject("object").has("objectId")){
						addressId = objectResult.getJSONObject("object").optString("objectId");
						Intent data = new Intent();
						data.putExtra("address_id",addressId);
						data.putExtra("receiver_name", bkname);
						data.putExtra("receiver_phone", phoneNumber);
						data.putExtra("receiver_district", district);
						data.putExtra("receiver_street", street);
						PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
						// The toast depends on the status code, but setResult and finish below run
						// either way once objectId is present.
						if(statusCode == 200){
							PublicMethod.showMessage(getApplicationContext(), "保存成功");
						} else {
							PublicMethod.showMessage(getApplicationContext(), "保存失败");
						}
						setResult(RESULT_OK, data);
						finish();
					} else {
						PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
						PublicMethod.showMessage(getApplicationContext(), "保存失败");
					}
				} catch (JSONException e) {
					PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
					PublicMethod.showMessage(getApplicationContext(), "保存失败");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
				PublicMethod.showMessage(getApplicationContext(), "请求失败");
			}
		});
	}

	/**
	 * 处理所有点击事件
	 */
	@Override
	public void onClick(View v) {
		// The save branch copies the inputs into the fields before validating, so they hold the
		// latest text even when a check fails. Checks run in this order: name, phone, district,
		// street, then phone length. A phone of any length other than 11 characters, such as 10
		// digits, stops the save.
		int id = v.getId();
		switch (id) {
		case R.id.txt_system_contacts:
			Intent intent = new Intent();
			/* 调用系统的联系人 */
			intent
					.setAction("android.intent.action.PICK");
			intent.setData(ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, REQUEST_SYSTEM_CONTACT);
			break;
		case R.id.btn_save_contact:
			bkname = editName.getText().toString();
			phoneNumber = editPhone.getText().toString();
			district = editDistrict.getText().toString();
			street = editStreet.getText().toString();
			if(PublicMethod.isEmpty(bkname)){
				PublicMethod.showMessage(this, "请填写姓名");
				return;
			}
			if(PublicMethod.isEmpty(phoneNumber)){
				PublicMethod.showMessage(this, "请填写手机号");
				return;
			}
			if(PublicMethod.isEmpty(district)){
				PublicMethod.showMessage(this, "请选择地区");
				return;
			}
			if(PublicMethod.isEmpty(street)){
				PublicMethod.showMessage(this, "请填写详细地址");
				return;
			}
			if(phoneNumber.length()!=11){
				PublicMethod.showMessage(this, "手机号输入有误,请重新输入");
				return;
			}
			addOrUpdateAddress();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in initDB, but only if it is still open.
		if(database.isOpen()){
			database.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picked contact's URI is queried for its display name and _id, and that _id then
		// selects rows in the phone table. Only the first phone row is used, so a contact with
		// several numbers gets whichever one is returned first. A null data intent skips the whole
		// branch.
		switch (requestCode) {
		case REQUEST_SYSTEM_CONTACT:
			if (data != null) {
				ContentResolver contentResolver = getContentResolver();
				Cursor contactCursor = contentResolver.query(data.getData(),
						null, null, null, null);
				contactCursor.moveToFirst();
				String username = contactCursor.getString(contactCursor
						.getColumnIndex("display_name"));
				String contactId = contactCursor.getString(contactCursor.getColumnIndex("_id"));
				contactCursor.close();

				Cursor phoneCursor = contentResolver.query(
						Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = "
								+ contactId, null, null);
				// A contact with no phone number stored has no phone row; the number is left empty
				String usernumber = "";
				if (phoneCursor.moveToFirst()) {
					usernumber = phoneCursor.getString(phoneCursor
							.getColumnIndex("data1"));
				}
				phoneCursor.close();

				// Only name and phone are filled; district and street keep their current text.
				editName.setText(username);
				editPhone.setText(usernumber);
			}
			break;
		default:
			break;
		}
	}

}

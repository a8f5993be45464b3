/*
 * Lists the user's coupons and lets a coupon be redeemed by typing its conversion code. When
 * opened with request_type "choose_coupon", it returns a tapped coupon to the caller. onCreate
 * sets up the views and loads the list, and a header pull reloads it. A redemption goes from
 * addCoupon to parseAddResult, which appends the new coupon, redraws, then calls
 * requestUserCoupons so the server list replaces the local one. Each load swaps arrayListMyCoupons
 * for a fresh list, so updateWidgets always builds a new adapter.
 */
package com.valtara.bloomchina.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Coupon;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.adapters.MyCouponsAdapter;
import com.valtara.bloomchina.widgets.pulltorefreshview.PullToRefreshView;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity {

    private Button btnAddCoupon;
    private EditText editGetCode;

    private PullToRefreshView mPullToRefreshView;
    private ListView listviewMyCoupons;
    private TextView txtNoItemHint;

    /**
     * The last code submitted, written only by the add button's handler.
     */
    private String conversionCode;

    private ArrayList<Coupon> arrayListMyCoupons = new ArrayList<>();
    private MyCouponsAdapter myAdapter;
    /**
     * Mode taken from the launching Intent. It is null when the extra is absent.
     */
    private String request_type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_wallet);

        initWidgets();
        requestUserCoupons();
    }

    private void initWidgets() {
        request_type = getIntent().getStringExtra("request_type");

        btnAddCoupon = (Button) findViewById(R.id.add_coupon);
        // The handler reads editGetCode only when tapped, so that field can be found after this
        // listener is set.
        btnAddCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionCode = editGetCode.getText().toString();
                // The text is sent exactly as typed, an empty one included, and the server's
                // answer decides the outcome.
                addCoupon(conversionCode);
            }
        });

        editGetCode = (EditText) findViewById(R.id.edit_get_code);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh_my_coupons);
        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                requestUserCoupons();
            }
        });

        mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                mPullToRefreshView.onFooterRefreshComplete();
            }
        });

        listviewMyCoupons = (ListView) findViewById(R.id.listview_my_coupons);
        myAdapter = new MyCouponsAdapter(this,arrayListMyCoupons);
        listviewMyCoupons.setAdapter(myAdapter);
        listviewMyCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In any mode other than "choose_coupon", tapping a coupon does nothing; so does tapping
                // a just redeemed coupon whose id has not come with the reload yet.
                if (!PublicMethod.isEmpty(request_type) && request_type.equals("choose_coupon")
                        && !PublicMethod.isEmpty(arrayListMyCoupons.get(position).getCouponId())) {
                    Coupon couponSelect = arrayListMyCoupons.get(position);
                    // The result carries name, face value and id for the caller to read after
                    // RESULT_OK, and the screen closes at once.
                    Intent data = new Intent();
                    data.putExtra("coupon_name", couponSelect.getName());
                    data.putExtra("coupon_facevalue", couponSelect.getFaceValue());
                    data.putExtra("coupon_id", couponSelect.getCouponId());
                    setResult(RESULT_OK, data);
                    MyWalletActivity.this.finish();
                }
            }
        });

        txtNoItemHint = (TextView) findViewById(R.id.txt_no_item_hint);
    }

    private void addCoupon(final String conversionCode) {
        String url = "https://api.example/1.6"
                + "/coupon"
                + "/add";

        // A failed request only shows a message: nothing is added and no reload follows.
        API.addCoupon(url, conversionCode, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PublicMethod.showMessage(MyWalletActivity.this, "请求失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                parseAddResult(conversionCode, responseString);
            }
        });
    }

    private void parseAddResult(String conversionCode, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optJSONObject gives null when "object" is missing or is not an object, which is how
            // a refused code is told apart from an accepted one.
            JSONObject objectAddResult = jsonObject.optJSONObject("object");
            if (objectAddResult == null) {
                // Refused (an unknown or used code): the server's message says why
                PublicMethod.showMessage(this, jsonObject.getJSONObject("error").getString("message"));
                return;
            }

            Coupon coupon = new Coupon();

            coupon.setName(objectAddResult.getString("name"));
            coupon.setFaceValue(objectAddResult.getInt("faceValue"));
            // Unlike parseCouponsList, this stores the raw ISO string and sets no coupon id; the
            // reload below brings the id. The conversion code comes from the typed input.
            coupon.setExpirationTime(objectAddResult.getJSONObject("expirationAt").getString("iso"));
            coupon.setConversionCode(conversionCode);

            // The redeemed coupon is appended locally, then the list is reloaded from the server so
            // that every coupon carries its id.
            arrayListMyCoupons.add(coupon);

            // The redraw happens before the reload returns, so the coupon appears at once, with
            // its expiry still as a raw ISO string until the server list replaces it.
            updateWidgets();
            requestUserCoupons();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestUserCoupons() {
        String url = "https://api.example/1.6"
                + "/coupon"
                + "/search";

        // The loading dialog is shown for every load, including the reload after a redemption, and
        // both callbacks hide it.
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, "加载中,请稍后");
        API.requestUserCoupons(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                mPullToRefreshView.onHeaderRefreshComplete("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                parseCouponsList(responseString);
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                updateWidgets();
                mPullToRefreshView.onHeaderRefreshComplete("");
            }
        });
    }

    private void parseCouponsList(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray arrayMyCoupons = jsonObject.getJSONArray("object");
            // Every response replaces the list reference instead of clearing it. The adapter from
            // initWidgets still holds the old list, so updateWidgets must build a new adapter. An
            // empty response leaves no coupon listed.
            arrayListMyCoupons = new ArrayList<>();

            for (int i = 0; i < arrayMyCoupons.length(); i++) {
                Coupon coupon = new Coupon();
                // Each entry wraps the coupon. Name, face value and expiry come from the nested
                // "coupon" object, while the conversion code and objectId sit on the entry itself.
                JSONObject objectCoupon = ((JSONObject) arrayMyCoupons.get(i)).getJSONObject("coupon");
                coupon.setName(objectCoupon.getString("name"));
                coupon.setFaceValue(objectCoupon.getInt("faceValue"));
                coupon.setConversionCode(((JSONObject) arrayMyCoupons.get(i)).getString("conversionCode"));

                // Both formats are built anew for each coupon. The quoted 'Z' is matched as
                // literal text, so the time is read in the device's default time zone. The output
                // keeps only year, month and day, joined by dots.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);

                String isoTime = objectCoupon.getJSONObject("expirationAt").getString("iso");
                coupon.setExpirationTime(dateFormat.format(simpleDateFormat.parse(isoTime)));

                coupon.setCouponId(((JSONObject) arrayMyCoupons.get(i)).getString("objectId"));

                arrayListMyCoupons.add(coupon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ListView is rebound to a new adapter over the current list object, which is needed
     * because parseCouponsList swaps the reference. The hint shows exactly when the list is empty.
     */
    private void updateWidgets() {
        if (arrayListMyCoupons.size() != 0) {
            txtNoItemHint.setVisibility(View.GONE);
        } else {
            txtNoItemHint.setVisibility(View.VISIBLE);
        }

        myAdapter = new MyCouponsAdapter(this,arrayListMyCoupons);
        listviewMyCoupons.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();
    }
}

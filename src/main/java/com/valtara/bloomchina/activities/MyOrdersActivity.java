/*
 * Lists the user's orders in a pull-to-refresh list and opens OrderProgressActivity for a tapped
 * order. onCreate finds and wires the views, then makes the first load, and each header pull
 * repeats it. Each load runs requestMyOrders. Its success callback calls parseJson to refill
 * arrayListMyOrders, then updateWidgets to toggle the empty hint and rebind the list. The adapter,
 * the click listener and the parser all share that one list object, so it is cleared and refilled
 * rather than replaced.
 */
package com.valtara.bloomchina.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.DetailPhoto;
import com.valtara.bloomchina.models.Order;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.adapters.MyOrdersAdapter;
import com.valtara.bloomchina.widgets.pulltorefreshview.PullToRefreshView;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersActivity extends BaseActivity {

    /**
     * Same object as this, kept so the anonymous click listener can build its Intent without
     * qualifying the outer class.
     */
    private Activity mContext;
    private PullToRefreshView mPullToRefreshView;

    private ListView listviewMyOrders;
    private TextView txtNoItemHint;

    private ArrayList<Order> arrayListMyOrders = new ArrayList<>();
    private MyOrdersAdapter myAdapter;

    /**
     * Request code for the detail screen. onActivityResult below only forwards to the superclass,
     * so coming back from that screen does not reload the list.
     */
    private final int REQUEST_VIEW_PROGRESS = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_orders);

        mContext = this;

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh_my_order);
        // A header pull reruns the whole load, and both callbacks of requestMyOrders reset the
        // header afterwards.
        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                requestMyOrders();
            }
        });
        // There is no paging here: a footer pull is closed at once and loads nothing.
        mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                mPullToRefreshView.onFooterRefreshComplete();
            }
        });

        listviewMyOrders = (ListView) findViewById(R.id.listview_my_orders);
        // The adapter is built on the same list that parseJson later fills. The list starts empty,
        // so no rows show until the first load returns.
        myAdapter = new MyOrdersAdapter(MyOrdersActivity.this,
                BloomChinaApplication.mImageLoader, arrayListMyOrders);
        listviewMyOrders.setAdapter(myAdapter);
        listviewMyOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the shared list directly, which matches the rows because the
                // adapter is built on that same arrayListMyOrders.
                Order myOrder = arrayListMyOrders.get(position);
                // Every field the detail screen shows is copied into extras, so that screen needs
                // no second request. The keys must match the ones it reads.
                Intent intent = new Intent();
                intent.setClass(mContext, OrderProgressActivity.class);
                intent.putExtra("orderState", myOrder.getState());
                // The first detail photo is the logo; a commodity with no detail photos passes none.
                intent.putExtra("CommodityLogoUrl", myOrder.getDetailPhotos().isEmpty() ? null : myOrder.getDetailPhotos().get(0).getUrl());
                intent.putExtra("CommodityName", myOrder.getName());
                intent.putExtra("CommodityPrice", myOrder.getCommodityPrice());
                intent.putExtra("CommodityAmount", myOrder.getAmount());
                intent.putExtra("PaymentPrice", myOrder.getPaymentPrice());
                intent.putExtra("CommodityId", myOrder.getBloomId());
                intent.putExtra("CommodityIntroductions", myOrder.getBloomIntroductions());
                intent.putExtra("ReceiverName", myOrder.getReceiverName());
                intent.putExtra("ReceiverPhone", myOrder.getReceiverPhone());
                intent.putExtra("ReceiverAddress", myOrder.getDeliveryAddress());
                intent.putExtra("ReceiverTime", myOrder.getDeliveryDate());
                intent.putExtra("OrderNo", myOrder.getOrderNO());
                intent.putExtra("OrderId", myOrder.getOrderId());
                intent.putExtra("OrderCreateTime", myOrder.getCreateTime());
                intent.putExtra("PaymentManner", myOrder.getPayMethod());
                intent.putExtra("OrderCoupon", myOrder.getCouponFaceValue());
                intent.putExtra("CustomerMessage", myOrder.getCardMessage());
                intent.putExtra("CustomerComment", myOrder.getRemark());
                intent.putExtra("CustomerSignature", myOrder.getSignature());

                startActivityForResult(intent, REQUEST_VIEW_PROGRESS);
            }
        });

        txtNoItemHint = (TextView) findViewById(R.id.txt_no_item_hint);

        // The first load must come after the views above are found, because its callbacks touch
        // mPullToRefreshView, the list and the hint.
        requestMyOrders();

    }

    private void requestMyOrders() {

        String url = "https://api.example/1.6"
                + "/order"
                + "/search";

        // The loading dialog is shown for every load, header pulls included, and both callbacks
        // hide it.
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(this, "加载中,请稍后");

        API.requestUserOrders(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure the loading dialog is hidden and the pull header reset. The list, hint
                // text and adapter keep whatever the last successful load left.
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                mPullToRefreshView.onHeaderRefreshComplete("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Parsing runs before updateWidgets so the hint and adapter see the new contents.
                // parseJson swallows JSON errors, so the widgets still update with whatever orders
                // were added.
                parseJson(responseString);
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);

                updateWidgets();
                mPullToRefreshView.onHeaderRefreshComplete("");
            }
        });
    }

    private void parseJson(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray arrayMyOrders = jsonObject.getJSONArray("object");
            // The list is cleared in place rather than replaced, because the adapter and the
            // click listener both hold this list reference. An empty "object" array leaves it
            // empty, so the hint shows.
            arrayListMyOrders.clear();
            if (arrayMyOrders.length() != 0) {

                for (int i = 0; i < arrayMyOrders.length(); i++) {
                    Order order = new Order();

                    JSONObject objectOrder = (JSONObject) arrayMyOrders.get(i);

                    // Prices are read as ints. Several values come from the nested "commodity"
                    // object, so an order without it throws a JSONException that ends the loop.
                    order.setAmount(objectOrder.getInt("amount"));
                    order.setName(objectOrder.getString("commodityName"));
                    order.setCommodityPrice(objectOrder.getJSONObject("commodity").getInt("price"));
                    order.setBloomId(objectOrder.getJSONObject("commodity").getString("objectId"));
                    order.setBloomIntroductions(objectOrder.getJSONObject("commodity").getString("introduction"));
                    order.setState(objectOrder.getInt("state"));
                    order.setPaymentPrice(objectOrder.getInt("totalPrice"));

                    ArrayList<DetailPhoto> detailPhotos = new ArrayList<>();
                    // All detail photo URLs are kept in their server order, and the click handler
                    // uses index 0 as the logo.
                    JSONArray arrayDetailPhotos = objectOrder.getJSONObject("commodity").getJSONArray("detailPhotos");

                    for (int j = 0; j < arrayDetailPhotos.length(); j++) {
                        JSONObject objectPhoto = arrayDetailPhotos.getJSONObject(j);
                        DetailPhoto detailPhoto = new DetailPhoto();

                        detailPhoto.setUrl(objectPhoto.getString("url"));
                        detailPhotos.add(detailPhoto);
                    }

                    order.setDetailPhotos(detailPhotos);

                    order.setReceiverName(objectOrder.getString("receiverName"));
                    order.setReceiverPhone(objectOrder.getString("receiverPhone"));
                    order.setDeliveryAddress(objectOrder.getString("deliveryAddress"));
                    // The delivery window is stored from two ISO strings, start first and end
                    // second.
                    order.setDeliveryDate(objectOrder.getJSONObject("deliveryFromDate").getString("iso"),
                            objectOrder.getJSONObject("deliveryToDate").getString("iso"));
                    order.setOrderNO(objectOrder.getString("orderNO"));
                    order.setPayMethod(objectOrder.getInt("payMethod"));
                    order.setCreateTime(objectOrder.getString("createdAt"));

                    // A coupon is optional. Its face value is copied only when it is positive, so
                    // a zero or negative value leaves the order's default.
                    if (objectOrder.has("coupon")) {
                        JSONObject objectCoupon = objectOrder.getJSONObject("coupon");
                        if (objectCoupon.getInt("faceValue") > 0) {
                            order.setCouponFaceValue(objectCoupon.getInt("faceValue"));
                        }
                    }

                    order.setOrderId(objectOrder.getString("objectId"));
                    order.setCardMessage(objectOrder.getString("cardMessage"));
                    order.setRemark(objectOrder.getString("remark"));
                    boolean isAnonymity = objectOrder.getBoolean("isAnonymity");
                    order.setAnonymity(isAnonymity);
                    // For anonymous orders the signature is an empty string and "cardName" is
                    // never read. Otherwise "cardName" must be present or parsing stops.
                    if (!isAnonymity) {
                        order.setSignature(objectOrder.getString("cardName"));
                    } else {
                        order.setSignature("");
                    }

                    arrayListMyOrders.add(order);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only after a successful load. It sets a new adapter over the same list on the ListView,
     * which rebinds all rows. The hint shows exactly when the list is empty.
     */
    private void updateWidgets() {
        if (arrayListMyOrders.size() != 0) {
            txtNoItemHint.setVisibility(View.GONE);
        } else {
            txtNoItemHint.setVisibility(View.VISIBLE);
        }

        myAdapter = new MyOrdersAdapter(MyOrdersActivity.this,
                BloomChinaApplication.mImageLoader, arrayListMyOrders);
        listviewMyOrders.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}

/*
 * Shows one order's details and progress from values passed in the launching Intent, and offers
 * two bottom buttons whose labels and actions depend on the order's numeric state. initData fills
 * the views once; money extras arrive as whole cents and are formatted as yuan.
 * updateOrderStateDisplay maps the state to button labels through parallel state tables. A click
 * opens another screen, shows a PublicMethod dialog, or hands this activity's handler to a
 * confirmation dialog, and the handler's message codes start the delete, close, refund and
 * refund-cancel requests. On success, a request either finishes the activity or rewrites
 * orderState and redraws the buttons, so later clicks follow the new state.
 */
package com.valtara.bloomchina.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单进度
 */
public class OrderProgressActivity extends BaseActivity {

    //图片
    private ImageLoader mImageLoader;

    /**
     * Built in initWidgets with memory and disk caching and reused for the single logo load.
     */
    private DisplayImageOptions mDisplayImageOptions;

    //上下文
    private Context mContext;

    //UI界面相关
    private ImageView imgCommodityLogo;    //商品logo

    private TextView txtCommodityName;     //商品名

    private TextView txtCommodityPrice;    //商品单价

    private TextView txtCommodityAmount;   //商品数量

    private TextView txtPaymentPrice;      //订单总价

    private TextView txtReceiverName;      //收件人姓名

    private TextView txtReceiverAddress;   //收件人地址

    private TextView txtReceiverPhone;     //收件人手机号

    private TextView txtReceiverTime;      //收货时间

    private TextView txtOrderId;           //订单编号

    private TextView txtOrderCreateTime;   //订单创建时间

    private TextView txtPaymentManner;     //支付方式

    private TextView txtOrderCoupon;       //订单优惠券价钱

    private TextView txtCustomerMessage;   //顾客留言

    private TextView txtCustomerComment;   //备注

    private TextView txtCustomerSignature; //署名

    private Button btnLeft;                //左边按钮

    private Button btnRight;               //右边按钮

    /**
     * Set from the "OrderId" extra, and sent as the order key with the delete, close, refund and
     * refund-cancel requests and to the payment screen.
     */
    private String orderId = "";           //订单编号

    //订单状态
    private int orderState = 0;

    //支付方式
    private static final String[] PAY_METHOD_NAME = {"未支付", "贝宝", "支付宝", "微信"};

    /**
     * Known order states. A state's position here is its index into the three label tables below,
     * so all four arrays must keep the same length and order; for example state 5 sits at index 5,
     * which gives a contact-service left button and no right button.
     */
    private static final int[] arrayState = {-1, 0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13};

    private static final String[] arrayStateDisplay = {
            "订单已关闭",
            "",
            "待付款",
            "已付款",
            "已确认",
            "开始制作",
            "",
            "开始配送",
            "待评价",
            "完成",
            "退款申请中",
            "等待退款",
            "退款完成"

    };

    //左边按钮显示文字
    private static final String[] arrayLeftBtnDisplay = {
            "删除订单",
            "",
            "取消订单",
            "联系客服",
            "联系客服",
            "联系客服",
            "",
            "联系客服",
            "",
            "删除订单",
            "联系客服",
            "联系客服",
            "删除订单"
    };

    //右边按钮显示文字
    private static final String[] arrayRightBtnDisplay = {
            "再来一单",
            "",
            "付款",
            "申请退款",
            "申请退款",
            "",
            "",
            "",
            "去评价",
            "再来一单",
            "取消退款",
            "",
            "再来一单"
    };

    /**
     * Order matters: initWidgets must find the views before initData writes into them, and
     * initData must read orderState from the Intent before the buttons are drawn and wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_progress);
        initWidgets();
        initData();
        updateOrderStateDisplay(btnLeft, btnRight, orderState);
        responseBtnClick(btnLeft, btnRight);
    }

    /**
     * Takes the image loader shared through the application class and looks up every view this
     * screen writes to.
     */
    private void initWidgets() {
        mImageLoader = BloomChinaApplication.mImageLoader;
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        imgCommodityLogo = (ImageView) findViewById(R.id.img_commodity_logo);
        txtCommodityName = (TextView) findViewById(R.id.txt_commodity_name);
        txtCommodityPrice = (TextView) findViewById(R.id.txt_commodity_price);
        txtCommodityAmount = (TextView) findViewById(R.id.txt_commodity_amount);
        txtPaymentPrice = (TextView) findViewById(R.id.txt_payment_price);
        txtReceiverName = (TextView) findViewById(R.id.txt_receiver_name);
        txtReceiverPhone = (TextView) findViewById(R.id.txt_receiver_phone);
        txtReceiverAddress = (TextView) findViewById(R.id.txt_receiver_address);
        txtReceiverTime = (TextView) findViewById(R.id.txt_receive_time);
        txtOrderId = (TextView) findViewById(R.id.txt_order_id);
        txtOrderCreateTime = (TextView) findViewById(R.id.txt_create_date);
        txtPaymentManner = (TextView) findViewById(R.id.txt_payment_type);
        txtOrderCoupon = (TextView) findViewById(R.id.txt_order_coupon);
        txtCustomerMessage = (TextView) findViewById(R.id.txt_message);
        txtCustomerComment = (TextView) findViewById(R.id.txt_comment);
        txtCustomerSignature = (TextView) findViewById(R.id.txt_signature);
        btnLeft = (Button) findViewById(R.id.btn_bottom_left);
        btnRight = (Button) findViewById(R.id.btn_bottom_right);
    }

    /**
     * Reads every extra of the launching Intent once. Money is in whole cents: 1205 splits into 12
     * and remainder 5, which is under 10, so the ".0" branch yields "￥12.05", while 1250 yields
     * "￥12.50"; a missing price extra falls back to 1 and shows "￥0.01".
     */
    private void initData() {
        // Application context, used for the toasts shown from the request callbacks, including
        // after finish().
        mContext = getApplicationContext();
        Intent intent = getIntent();
        orderId = intent.getStringExtra("OrderId");
        // A missing state defaults to 0, whose label entries are empty, so both buttons start
        // hidden.
        orderState = intent.getIntExtra("orderState", 0);
        txtCommodityName.setText(intent.getStringExtra("CommodityName"));
        String logoUrl = intent.getStringExtra("CommodityLogoUrl");
        updateCommodityLogo(logoUrl, imgCommodityLogo);
        int commodityPrice = intent.getIntExtra("CommodityPrice", 1);
        if (commodityPrice % 100 < 10) {
            txtCommodityPrice.setText("￥" + commodityPrice / 100 + ".0" + commodityPrice % 100);
        } else {
            txtCommodityPrice.setText("￥" + commodityPrice / 100 + "." + commodityPrice % 100);
        }
        int paymentPrice = intent.getIntExtra("PaymentPrice", 1);
        if (paymentPrice % 100 < 10) {
            txtPaymentPrice.setText("￥" + paymentPrice / 100 + ".0" + paymentPrice % 100);
        } else {
            txtPaymentPrice.setText("￥" + paymentPrice / 100 + "." + paymentPrice % 100);
        }
        txtCommodityAmount.setText("x" + String.valueOf(intent.getIntExtra("CommodityAmount", 1)));
        txtReceiverName.setText(intent.getStringExtra("ReceiverName"));
        txtReceiverAddress.setText(intent.getStringExtra("ReceiverAddress"));
        txtReceiverPhone.setText(intent.getStringExtra("ReceiverPhone"));
        txtReceiverTime.setText("收货时间: " + intent.getStringExtra("ReceiverTime"));
        txtOrderId.setText("订单编号: " + intent.getStringExtra("OrderNo"));
        txtOrderCreateTime.setText("下单时间: " + intent.getStringExtra("OrderCreateTime"));
        // PaymentManner indexes PAY_METHOD_NAME directly, so it must lie in 0 to 3; any other
        // value throws ArrayIndexOutOfBoundsException.
        int payMethod = intent.getIntExtra("PaymentManner", 0);
        txtPaymentManner.setText("支付方式: " + PAY_METHOD_NAME[payMethod]);
        // The coupon line is written only for a positive coupon; otherwise the view keeps whatever
        // text it already has.
        if (intent.getIntExtra("OrderCoupon", 0) > 0) {
            int couponValue = intent.getIntExtra("OrderCoupon", 1);
            if (couponValue % 100 < 10) {
                txtOrderCoupon.setText("优惠券: ￥" + couponValue / 100 + ".0" + couponValue % 100);
            } else {
                txtOrderCoupon.setText("优惠券: ￥" + couponValue / 100 + "." + couponValue % 100);
            }
        }
        txtCustomerMessage.setText("留言: " + intent.getStringExtra("CustomerMessage"));
        txtCustomerComment.setText("备注: " + intent.getStringExtra("CustomerComment"));
        // The signature line is left untouched when PublicMethod.isEmpty reports the extra as
        // empty.
        if (!PublicMethod.isEmpty(intent.getStringExtra("CustomerSignature"))) {
            txtCustomerSignature.setText("署名: " + intent.getStringExtra("CustomerSignature"));
        }
    }

    //更新Logo的显示
    private void updateCommodityLogo(String logoUrl, ImageView imgCommodityLogo) {
        // Loads the URL asynchronously into the view with the caching options from initWidgets;
        // none of the listener callbacks does anything.
        mImageLoader.displayImage(logoUrl, imgCommodityLogo, mDisplayImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    //订单状态显示
    private void updateOrderStateDisplay(Button btnLeft, Button btnRight, int state) {
        // Linear search for the state's position in arrayState. A state that is not listed, such
        // as 4 or 9, keeps index 0 and gets the labels of state -1.
        int index = 0;
        for (int i = 0; i < arrayState.length; i++) {
            if (state == arrayState[i]) {
                index = i;
                break;
            }
        }
        //左边按钮
        if (!arrayLeftBtnDisplay[index].equals("")) {
            // Visibility is set in both branches because this method runs again after a request
            // changes the state, and a button hidden earlier may need to reappear.
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(arrayLeftBtnDisplay[index]);
        } else {
            btnLeft.setVisibility(View.GONE);
        }
        //右边按钮
        if (!arrayRightBtnDisplay[index].equals("")) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(arrayRightBtnDisplay[index]);
        } else {
            btnRight.setVisibility(View.GONE);
        }
    }

    //按钮点击响应事件
    private void responseBtnClick(Button btnLeft, Button btnRight) {
        //左边按钮的点击响应事件
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch reads the orderState field at click time, so a state rewritten by a
                // request callback changes the action without rewiring. The cases follow the
                // non-empty left labels: delete for -1, 10 and 13, cancel for 1, and a
                // customer-service dialog for the rest.
                switch (orderState) {
                    case -1:
                    case 10:
                    case 13: {
                        // The confirmation dialogs receive this activity's handler, so a confirmed
                        // choice can reach handleMessage, which starts the matching request.
                        PublicMethod.showDelOrderAlertDialog(OrderProgressActivity.this, handler, -1);
                        break;
                    }
                    case 1: {
                        PublicMethod.showCancelOrderAlertDialog(OrderProgressActivity.this, handler, -1);
                        break;
                    }
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                    case 11:
                    case 12:
                        PublicMethod.showCallServiceAlertDialog(OrderProgressActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
        //右边按钮的点击响应事件
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cases follow the non-empty right labels: reorder for -1, 10 and 13, pay for
                // 1, refund for 2 and 3, review for 8, and refund cancel for 11.
                switch (orderState) {
                    case -1:
                    case 10:
                    case 13: {
                        //再来一单
                        Intent intent = getIntent();
                        // Copies the item fields from this screen's own launching Intent into a
                        // new one under new extra names, for example CommodityName becomes
                        // BloomName.
                        Intent intentAdd = new Intent();
                        intentAdd.setClass(OrderProgressActivity.this, OrderDetailActivity.class);
                        intentAdd.putExtra("BloomName", intent.getStringExtra("CommodityName"));   //商品名
                        String commodityPrice = String.format("%03d", intent.getIntExtra("CommodityPrice", 1));
                        // This turns cents, padded to three digits, into a yuan string by splitting
                        // off the last two digits, e.g. 1250 becomes "￥12.50" and 5 "￥0.05".
                        String bloomPrice = "￥" + commodityPrice.substring(0, commodityPrice.length() - 2) +
                                "." + commodityPrice.substring(commodityPrice.length() - 2, commodityPrice.length());
                        intentAdd.putExtra("BloomPrice", bloomPrice);    //商品单价
                        intentAdd.putExtra("BloomId", intent.getStringExtra("CommodityId"));   //商品id
                        intentAdd.putExtra("introductions", intent.getStringExtra("CommodityIntroductions")); //商品介绍
                        // Only the logo URL is passed, wrapped as a one-element array for
                        // detailPhotoPaths.
                        String[] detailPaths = {intent.getStringExtra("CommodityLogoUrl")};
                        intentAdd.putExtra("detailPhotoPaths", detailPaths); //详情Url
                        startActivity(intentAdd);
                        break;
                    }
                    case 1: {
                        //去付款
                        Intent intentOrderProgress = getIntent();
                        Intent intentPay = new Intent();
                        intentPay.setClass(OrderProgressActivity.this, OnlinePaymentActivity.class);
                        intentPay.putExtra("orderId", orderId);   //订单编号
                        // The total is passed as raw whole cents, with the same fallback of 1 that
                        // initData uses.
                        intentPay.putExtra("payment_price", intentOrderProgress.getIntExtra("PaymentPrice", 1));  //订单总价
                        startActivity(intentPay);
                        break;
                    }
                    case 2:
                    case 3:
                        //申请退款
                        PublicMethod.showRequireRefundOrderAlertDialog(OrderProgressActivity.this, handler, -1);
                        break;
                    // Review shows a message only and starts no screen or request.
                    case 8:
                        //去评价
                        PublicMethod.showMessage(OrderProgressActivity.this, "去评价");
                        break;
                    case 11:
                        //取消退款
                        PublicMethod.showCancelRefundOrderAlertDialog(OrderProgressActivity.this, handler, -1);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //删除所选订单
    private void delSelectOrder() {
        // Deletes the order on the server. Both callbacks close the progress dialog first, so it
        // does not stay up after any reply.
        String url = "https://api.shop.example/1.6/order/delete";
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(
                OrderProgressActivity.this, "正在删除");
        API.delOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    // optBoolean gives false when "object" is absent or not a boolean, so such
                    // replies take the error branch.
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        //删除成功
                        PublicMethod.showMessage(mContext, "删除成功");
                        // A deleted order has nothing left to show, so the activity closes instead
                        // of redrawing the buttons.
                        finish();
                    } else {
                        // getJSONObject and getString throw JSONException when the error object or
                        // its message is missing; the catch below only logs, so the user then sees
                        // no message.
                        final String message = resultObject.getJSONObject("error").getString("message");
                        PublicMethod.showMessage(mContext, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Covers network errors and non-2xx replies, which get a fixed text instead of any
            // server message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                PublicMethod.showMessage(mContext, "请求失败");
            }
        });
    }

    //取消已选订单
    private void cancelOrder() {
        // Closes an unpaid order; on success the screen switches to state -1, which shows delete
        // on the left and reorder on the right.
        String url = "https://api.shop.example/1.6/order/close";
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(
                OrderProgressActivity.this, "正在取消订单");
        API.cancelOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        //订单已关闭
                        PublicMethod.showMessage(mContext, "订单取消成功");
                        // The click listeners read this field, so after the redraw both buttons
                        // act for the closed state.
                        orderState = -1;
                        updateOrderStateDisplay(btnLeft, btnRight, orderState);
                    } else {
                        final String message = resultObject.getJSONObject("error").getString("message");
                        PublicMethod.showMessage(mContext, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                PublicMethod.showMessage(mContext, "请求失败");
            }
        });
    }

    //申请退款按钮的响应事件
    private void requireRefundOrder() {
        // Asks for a refund; on success the state becomes 11, which shows contact-service on the
        // left and refund cancel on the right.
        String url = "https://api.shop.example/1.6/order/refund";
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(
                OrderProgressActivity.this, "正在申请退款");
        API.requireRefundOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    // Unlike delete and close, a false result here shows a fixed text and does not
                    // read the server's error message.
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        //退款申请成功
                        PublicMethod.showMessage(mContext, "退款申请成功");
                        orderState = 11;
                        updateOrderStateDisplay(btnLeft, btnRight, orderState);
                    } else {
                        //退款申请失败
                        PublicMethod.showMessage(mContext, "退款申请失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                PublicMethod.showMessage(mContext, "请求失败");
            }
        });
    }

    //取消退款申请的响应事件
    private void cancelRefundOrder() {
        // Withdraws a refund request; on success the state goes back to 2, where the right button
        // offers a refund again.
        String url = "https://api.shop.example/1.6/order/refund/cancel";
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(
                OrderProgressActivity.this, "正在取消申请退款");
        API.cancelOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        //取消退款申请成功
                        PublicMethod.showMessage(mContext, "取消退款申请成功");
                        orderState = 2;
                        updateOrderStateDisplay(btnLeft, btnRight, orderState);
                    } else {
                        //取消退款申请失败
                        PublicMethod.showMessage(mContext, "取消退款申请失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                PublicMethod.showMessage(mContext, "请求失败");
            }
        });
    }

    /**
     * The activity is constructed on the main thread, so the no-argument Handler binds to the main
     * Looper and handleMessage runs on the UI thread, where the requests and their dialogs are
     * started.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1, 2, 3 and 5 start delete, close, refund and refund cancel in that order; any
            // other code does nothing here before the base call.
            if (msg.what == 1) {
                //删除订单
                delSelectOrder();
            } else if (msg.what == 2) {
                //取消订单
                cancelOrder();
            } else if (msg.what == 3) {
                //申请退款
                requireRefundOrder();
            } else if (msg.what == 5) {
                //取消申请退款
                cancelRefundOrder();
            }
            super.handleMessage(msg);
        }
    };

}

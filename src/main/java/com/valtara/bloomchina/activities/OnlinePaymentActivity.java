/*
 * Shows the amount due and starts an Alipay or WeChat payment for an order through Pingpp.
 * initData must run before initWidget, because the price label is built from the amount read from
 * the Intent. Tapping a channel row asks the server for a charge object and passes it to
 * Pingpp.createPayment. The outcome comes back in onActivityResult, and showMsg shows it in a
 * dialog.
 */
package com.valtara.bloomchina.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.base.BaseActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.utils.PublicMethod;
import com.loopj.android.http.TextHttpResponseHandler;
import com.pingplusplus.android.Pingpp;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePaymentActivity extends BaseActivity implements View.OnClickListener {

    private TextView txtPaymentPrice;
    /**
     * Read from the "payment_price" extra, 0 when absent. initWidget shows it in hundredths, and
     * it is also sent with the charge request.
     */
    private int paymentPrice;
    private LinearLayout layoutPaymentAlipay;
    private LinearLayout layoutPaymentWechat;
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_online_payment);

        initData();
        initWidget();
    }

    private void initWidget() {
        txtPaymentPrice = (TextView) findViewById(R.id.txt_payment_price);
        // Two decimals are padded by hand: 1205 takes the ".0" branch and gives "￥12.05", 1250
        // gives "￥12.50", and 0 gives "￥0.00".
        if (paymentPrice % 100 < 10) {
            txtPaymentPrice.setText("￥" + paymentPrice / 100 + ".0" + paymentPrice % 100);
        } else {
            txtPaymentPrice.setText("￥" + paymentPrice / 100 + "." + paymentPrice % 100);
        }

        layoutPaymentAlipay = (LinearLayout) findViewById(R.id.layout_payment_alipay);
        layoutPaymentWechat = (LinearLayout) findViewById(R.id.layout_payment_wechat);

        layoutPaymentAlipay.setOnClickListener(this);
        layoutPaymentWechat.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        paymentPrice = intent.getIntExtra("payment_price", 0);
        orderId = intent.getStringExtra("orderId");
    }

    private void requestPaymentCharge(String channel) {

        String paymentUrl = "https://api.example/1.6"
                + "/pay"
                + "/charge"
                + "/get";

        // Each tap starts a separate request. The server's "object" is passed to Pingpp unchanged,
        // as a JSON string.
        API.requestPaymentCharge(paymentUrl, orderId, channel ,paymentPrice, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PublicMethod.showMessage(OnlinePaymentActivity.this, "请求失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONObject objectCharge = jsonObject.getJSONObject("object");

                    Pingpp.createPayment(OnlinePaymentActivity.this, objectCharge.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    PublicMethod.showMessage(OnlinePaymentActivity.this, "请求失败");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_payment_alipay:
                requestPaymentCharge("alipay");
                break;
            case R.id.layout_payment_wechat:
                // The channel names "alipay" and "wx" are sent to the server as given.
                requestPaymentCharge("wx");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String result = "";
        String errorMsg = "";
        String extraMsg = "";

        // Only the Pingpp request code together with RESULT_OK is handled, so any other result
        // shows nothing.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {

                result = data.getExtras().getString("pay_result");
                errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                extraMsg = data.getExtras().getString("extra_msg");
                showMsg(result, errorMsg, extraMsg);
            }
        }


    }

    /**
     * The title is joined with any non-null, non-empty error and extra text, one per line, and
     * shown in a dialog with a fixed title and a single OK button.
     */
    public void showMsg(String title, String errorMsg, String extraMsg) {
        String str = title;
        if (null != errorMsg && errorMsg.length() != 0) {
            str += "\n" + errorMsg;
        }
        if (null != extraMsg && extraMsg.length() != 0) {
            str += "\n" + extraMsg;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.setTitle("提示");
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

}

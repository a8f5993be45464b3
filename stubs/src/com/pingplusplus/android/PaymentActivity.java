package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the payment SDK's own screen. It finishes at once with RESULT_OK and the extras
 * pay_result, error_msg and extra_msg: "fail" for a charge it can read (naming its channel and
 * amount), "invalid" for one it cannot. No path or setting makes it answer paid.
 */
public class PaymentActivity extends Activity {
    static final String EXTRA_CHARGE = "charge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        String chargeText = getIntent().getStringExtra(EXTRA_CHARGE);
        try {
            JSONObject charge = new JSONObject(chargeText == null ? "" : chargeText);
            if (!"charge".equals(charge.optString("object"))) {
                throw new JSONException("not a charge");
            }
            String channel = charge.getString("channel");
            int amount = charge.getInt("amount");
            data.putExtra("pay_result", "fail");
            data.putExtra("error_msg", "支付未完成:此为支付替身,不会收款");
            data.putExtra("extra_msg", "支付渠道: " + channel + ", 金额: ￥" + amount / 100 + "."
                    + String.format("%02d", amount % 100));
        } catch (JSONException e) {
            data.putExtra("pay_result", "invalid");
            data.putExtra("error_msg", "无法读取支付凭据");
            data.putExtra("extra_msg", "");
        }
        setResult(RESULT_OK, data);
        finish();
    }
}

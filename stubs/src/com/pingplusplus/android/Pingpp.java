package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

/**
 * STAND-IN for the payment SDK (the real one can't be had). It takes no money and never reports a
 * payment as made: createPayment starts {@link PaymentActivity}, which answers unpaid at once.
 */
public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 1000;

    /** Hands the charge JSON to the stand-in's payment screen; the caller gets the outcome in onActivityResult. */
    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}

/*
 * Builds POST requests to the shop's server and sends them through one shared asynchronous client.
 * Each static method fills a RequestParams with its call's fields and posts them to the URL the
 * caller passes in. Most of the methods read the access token from the application's currentUser,
 * so that user must be set before they are called. Each call returns at once, and the response
 * text arrives later in the caller's TextHttpResponseHandler. No method keeps any response or
 * state of its own.
 */
package com.valtara.bloomchina.http;

import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.utils.PublicMethod;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class API {
    /**
     * One client instance serves every request made through these methods and is created when the
     * class is first loaded.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Sends no parameters at all, only a POST to the given URL.
     */
    public static void genSystemNewsList(String url, TextHttpResponseHandler handle) {
        client.post(url, handle);
    }

    public static void genBloomList(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        // currentUser is dereferenced directly, so it must be non-null even when no one is signed
        // in; only the token's emptiness is checked.
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        String userId = BloomChinaApplication.currentUser.getUserId();
        // userId is sent only with a non-empty token; with no token the list is requested with an
        // empty parameter set.
        if (!PublicMethod.isEmpty(access_token)) {
            params.put("access_token", access_token);
            params.put("userId", userId);
        }
        client.post(url, params, handle);
    }

    /**
     * Needs no login: only the commodity id is sent, and currentUser is not read.
     */
    public static void genBloomDetailWebContent(String url, String commodityId, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        params.put("commodityId", commodityId);
        client.post(url, params, handle);
    }

    /**
     * Reads no user state, so it can run before anyone has signed in; platform and isNationwide
     * are fixed strings.
     */
    public static void sendVerifyCode(String url, String phoneNumber, String channel, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        params.put("phoneNumber", phoneNumber);
        params.put("platform", "Android");
        params.put("isNationwide", "true");
        params.put("channel", channel);
        client.post(url, params, handle);
    }

    /**
     * Like sendVerifyCode, it sends no token and never touches currentUser; the phone number and
     * the code go out together.
     */
    public static void doVerify(String url, String phoneNumber, String phoneCode, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        params.put("platform", "Android");
        params.put("isNationwide", "true");
        params.put("phoneNumber", phoneNumber);
        params.put("phoneCode", phoneCode);
        client.post(url, params, handle);
    }

    /**
     * The token is put without the emptiness check genBloomList makes. From here on, every method
     * that sends access_token also sends isNationwide=true and platform=Android.
     */
    public static void requestUserOrders(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    /**
     * Same three fields as requestUserOrders; only the URL chooses what comes back.
     */
    public static void requestUserContacts(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    /**
     * Same request shape as requestUserOrders; the URL alone selects the favourites.
     */
    public static void requestUserFavourtes(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    /**
     * Same request shape again; only the URL differs.
     */
    public static void requestUserCoupons(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    /**
     * conversionCode is the only field beyond the common three.
     */
    public static void addCoupon(String url, String conversionCode, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("conversionCode", conversionCode);
        client.post(url, params, handle);
    }

    /**
     * orderIds is wrapped as one element, so "8801" is sent as the text ["8801"], and a
     * comma-separated list passed in would become a single element.
     */
    public static void requestPaymentCharge(String url, String orderIds, String channel, int totalPrice, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("channel", channel);
        params.put("totalPrice", totalPrice);
        // sent as a one-element JSON array string
        params.put("orderIds", "[\"" + orderIds + "\"]");
        client.post(url, params, handle);
    }

    /**
     * No field says whether to add or remove; only the ids and the common fields are sent.
     */
    public static void addOrRemoveFavourte(String url, String commodityIds, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("commodityIds", commodityIds);
        client.post(url, params, handle);
    }

    /**
     * The four count methods build exactly the same request as requestUserOrders, and the URL
     * alone tells them apart.
     */
    public static void getMyOrderCount(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    public static void getMyFavourtesCount(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    public static void getMyContactsCount(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    public static void getMyCouponCount(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    /**
     * Every order field is sent as given except couponId, which is optional. amount and type use
     * the int overload, while totalPrice is turned into a String first; both reach the server as
     * digits, so 19900 becomes "19900".
     */
    public static void commitOrder(String url, String commodityId, int amount, String extras, String couponId, int totalPrice, String addressId, String deliveryFromDate, String deliveryToDate
            , String cardMessage, String cardName, String remark, boolean isAnonymity, int type, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");

        params.put("commodityId", commodityId);
        params.put("amount", amount);
        params.put("extras", extras);

        // An empty coupon id leaves the key out entirely instead of sending a blank value.
        if (!PublicMethod.isEmpty(couponId))
            params.put("couponId", couponId);

        params.put("totalPrice", String.valueOf(totalPrice));
        params.put("addressId", addressId);

        params.put("deliveryFromDate", deliveryFromDate);
        params.put("deliveryToDate", deliveryToDate);

        params.put("cardMessage", cardMessage);
        params.put("cardName", cardName);

        params.put("remark", remark);
        // Boxed to a Boolean, so the value goes out as "true" or "false".
        params.put("isAnonymity", isAnonymity);

        params.put("type", type);
        client.post(url, params, handle);
    }

    /**
     * delOrder, cancelOrder, requireRefundOrder and canelRefundOrder send identical fields, the
     * common three plus orderId, so the URL alone picks the action.
     */
    public static void delOrder(String url, String orderId, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("orderId", orderId);
        client.post(url, params, handle);
    }

    public static void cancelOrder(String url, String orderId, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("orderId", orderId);
        client.post(url, params, handle);
    }

    public static void requireRefundOrder(String url, String orderId, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("orderId", orderId);
        client.post(url, params, handle);
    }

    public static void canelRefundOrder(String url, String orderId, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("orderId", orderId);
        client.post(url, params, handle);
    }

    /**
     * Only posts the request; it clears neither currentUser nor the stored preferences.
     */
    public static void logout(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        client.post(url, params, handle);
    }

    /**
     * Sends an empty parameter set, without even the token or platform.
     */
    public static void isLogin(String url, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        client.post(url, params, handle);
    }

    /**
     * flag picks update over add. When it is true, addressId is sent; when it is false, addressId
     * is ignored, so flag=false with addressId "42" posts only the contact and location fields.
     */
    public static void addOrUpdateAddress(boolean flag, String url, String addressId, String bkname, String phoneNumber, String district, String street, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("bkname", bkname);
        params.put("phoneNumber", phoneNumber);
        params.put("district", district);
        params.put("street", street);
        if (flag) {
            params.put("addressId", addressId);
        }
        client.post(url, params, handle);
    }

    public static void delAddress(String url, String addressId, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");
        params.put("addressId", addressId);
        client.post(url, params, handle);
    }

    /**
     * gender goes through the int overload here, while the stored User keeps gender as a String,
     * so callers must convert between the two.
     */
    public static void updateUserInfo(String url, String nickname, String headViewURL, int gender, String birthday, TextHttpResponseHandler handle) {
        RequestParams params = new RequestParams();
        String access_token = BloomChinaApplication.currentUser.getAccess_token();
        params.put("access_token", access_token);
        params.put("isNationwide", "true");
        params.put("platform", "Android");

        params.put("nickname", nickname);
        params.put("headViewURL", headViewURL);
        params.put("gender", gender);
        params.put("birthday", birthday);

        client.post(url, params, handle);
    }
}

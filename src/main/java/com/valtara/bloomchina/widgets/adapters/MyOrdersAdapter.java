/*
 * Binds a caller-owned list of orders to list rows, showing each order's name, quantity, unit and
 * paid prices converted from fen, first photo, a status label and up to two action buttons. The
 * label and the two buttons come from four parallel tables indexed by the order state. A button
 * click either starts another activity (reorder or online payment) or opens a PublicMethod dialog
 * that is given this adapter's handler and the row position. The handler's messages start one of
 * four server requests. On a true "object" result, each request changes the shared list in place
 * (removing the order, or setting its state to -1, 11 or 2) and calls notifyDataSetChanged, so
 * getView redraws the rows.
 */
package com.valtara.bloomchina.widgets.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtara.bloomchina.R;
import com.valtara.bloomchina.activities.OnlinePaymentActivity;
import com.valtara.bloomchina.activities.OrderDetailActivity;
import com.valtara.bloomchina.http.API;
import com.valtara.bloomchina.models.Order;
import com.valtara.bloomchina.utils.PublicMethod;
import com.valtara.bloomchina.widgets.sweetalertdialog.SweetAlertDialog;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function：订单
 */

public class MyOrdersAdapter extends BaseAdapter {

    /**
     * Serves as the inflater source, the parent of every dialog and the launcher of the reorder
     * and payment activities.
     */
    private Activity mContext;
    private LayoutInflater mInflater;
    /**
     * Stored by reference, so removals and state changes made here also change the caller's list.
     */
    private ArrayList<Order> myOrdersList;
    private ImageLoader mImageLoader;
    /**
     * Built once and shared by every row's image load; it caches both in memory and on disc.
     */
    private DisplayImageOptions mDisplayImageOptions;

    /**
     * The image loader comes from the caller; only the display options are built here.
     */
    public MyOrdersAdapter(Activity mContext, ImageLoader imageLoader, ArrayList<Order> myOrdersList) {

        this.mContext = mContext;
        this.myOrdersList = myOrdersList;

        mInflater = LayoutInflater.from(mContext);
        this.mImageLoader = imageLoader;
        this.mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

    }

    @Override
    public int getCount() {
        // Follows the list's current size, so after a successful delete the list shows one row
        // fewer once notifyDataSetChanged runs.
        return myOrdersList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the Order; the order itself is only reachable
        // through myOrdersList.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Order order = myOrdersList.get(position);
        ViewHolder holder;
        // Rows are recycled. A view is inflated only when none is passed in, and the holder in its
        // tag saves repeating the findViewById lookups on later binds.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_my_orders, null);

            holder.txtCommodityName = (TextView) convertView.findViewById(R.id.txt_commodity_name);
            holder.txtCommodityPrice = (TextView) convertView.findViewById(R.id.txt_commodity_price);
            holder.txtPaymentPrice = (TextView) convertView.findViewById(R.id.txt_payment_price);
            holder.imgCommodityLogo = (ImageView) convertView.findViewById(R.id.img_commodity_logo);
            holder.txtCommodityAmount = (TextView) convertView.findViewById(R.id.txt_commodity_amount);
            holder.txtTotalAmount = (TextView) convertView.findViewById(R.id.txt_total_amount);
            holder.txtOrderState = (TextView) convertView.findViewById(R.id.txt_order_state);
            holder.btnLeft = (Button) convertView.findViewById(R.id.btn_left);
            holder.btnRight = (Button) convertView.findViewById(R.id.btn_right);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //设置订单状态显示
        updateOrderStateDisplay(holder.txtOrderState, holder.btnLeft, holder.btnRight, order.getState());
        //更新商品图片
        updateCommodityLogo(order, holder.imgCommodityLogo);

        //给btn添加点击事件
        responseBtnClick(holder.btnLeft, holder.btnRight, order, position);

        // Every holder field is rewritten on each bind, because a recycled view still shows the
        // previous order's values.
        holder.txtCommodityName.setText(order.getName());
        // Both labels use getAmount, so an amount of 3 gives "x3" and "合计:3".
        holder.txtCommodityAmount.setText("x" + order.getAmount());
        holder.txtTotalAmount.setText("合计:" + order.getAmount());

        //价格以分为单位，转换为元显示
        if (order.getCommodityPrice() % 100 < 10) {
            // Prices are integers in fen. Cents below ten need a padding zero: 1905 gives 19 and
            // 5, shown as "￥19.05".
            holder.txtCommodityPrice.setText("￥" + order.getCommodityPrice() / 100 + ".0" + order.getCommodityPrice() % 100);
        } else {
            // With two-digit cents no padding is needed: 1990 gives 19 and 90, shown as "￥19.90".
            holder.txtCommodityPrice.setText("￥" + order.getCommodityPrice() / 100 + "." + order.getCommodityPrice() % 100);

        }

        // The paid price uses the same split with a "支付:" prefix, so 305 shows as "支付:￥3.05".
        if (order.getPaymentPrice() % 100 < 10) {
            holder.txtPaymentPrice.setText("支付:￥" + order.getPaymentPrice() / 100 + ".0" + order.getPaymentPrice() % 100);
        } else {
            holder.txtPaymentPrice.setText("支付:￥" + order.getPaymentPrice() / 100 + "." + order.getPaymentPrice() % 100);
        }


        return convertView;
    }

    /**
     * Caches the nine child views of one row so that rebinding only sets their contents.
     */
    private class ViewHolder {
        TextView txtCommodityName;
        TextView txtCommodityPrice;
        TextView txtPaymentPrice;
        ImageView imgCommodityLogo;
        TextView txtCommodityAmount;
        TextView txtTotalAmount;
        TextView txtOrderState;
        Button btnLeft;
        Button btnRight;
    }

    /********************************************************
     *      设置订单显示状态                                   *
     ********************************************************/
    //定义一个表示状态的数组值
    private static final int[] arrayState = {-1, 0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13};
    //定义表示状态的数组值对应的显示文字
    private static final String[] arrayStateDisplay = {"订单已关闭", "", "待付款", "已付款", "已确认", "开始制作", "",
            "开始配送", "待评价", "完成", "退款申请中", "等待退款", "退款完成"};
    //定义第一个按钮根据状态的显示
    private static final String[] arrayLeftBtnDisplay = {"删除订单", "", "取消订单", "联系客服", "联系客服", "联系客服", "",
            "联系客服", "", "删除订单", "联系客服", "联系客服", "删除订单"};
    //定义第二个按钮根据状态的显示
    private static final String[] arrayRightBtnDisplay = {"再来一单", "", "付款", "申请退款", "申请退款", "", "", "", "去评价", "再来一单", "取消退款", "", "再来一单"};


    /**
     * 更新订单状态显示
     *
     * @param txtOrderState 订单状态文字
     * @param btnLeft       左边按钮
     * @param btnRight      右边按钮
     * @param state         订单状态
     */
    private void updateOrderStateDisplay(TextView txtOrderState, Button btnLeft, Button btnRight, int state) {
        // Finds the state's position in arrayState by linear search, and that index selects
        // entries from all four 13-entry tables. A state that isn't listed, such as 4 or 9, keeps
        // index 0 and shows the closed text with the delete and reorder buttons.
        int index = 0;
        for (int i = 0; i < arrayState.length; i++) {
            if (state == arrayState[i]) {
                index = i;
                break;
            }
        }
        txtOrderState.setText(arrayStateDisplay[index]);
        // An empty table entry hides the button with GONE, so it takes no space. States 0, 6 and 8
        // hide the left button.
        if (!arrayLeftBtnDisplay[index].equals("")) {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(arrayLeftBtnDisplay[index]);
        } else {
            btnLeft.setVisibility(View.GONE);
        }

        // States 0, 5, 6, 7 and 12 have no right label and hide that button; state 8 shows only
        // "去评价" on the right.
        if (!arrayRightBtnDisplay[index].equals("")) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(arrayRightBtnDisplay[index]);
        } else {
            btnRight.setVisibility(View.GONE);
        }
    }

    /**
     * 给商品图片更新
     *
     * @param order
     * @param imgCommodityLogo
     */
    private void updateCommodityLogo(Order order, ImageView imgCommodityLogo) {
        // Only the first detail photo is shown. With no photos the recycled row's picture is
        // cleared (an empty uri also cancels its pending load).
        if (order.getDetailPhotos().size() > 0) {
            String logoUrl = order.getDetailPhotos().get(0).getUrl();
            // All four listener callbacks are empty, so only the ImageView is affected by the
            // load's outcome.
            mImageLoader.displayImage(logoUrl, imgCommodityLogo, mDisplayImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            mImageLoader.displayImage(null, imgCommodityLogo, mDisplayImageOptions);
        }
    }


    /**
     * Created with the default constructor, so it is bound to the Looper of the thread that builds
     * the adapter. It dispatches on msg.what and reads the row position from the message Bundle
     * under "selIndex". What 4 and any unknown code do nothing.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                int selIndex = msg.getData().getInt("selIndex");
                //删除订单
                delSelectOrder(selIndex);
            } else if (msg.what == 2) {
                int selIndex = msg.getData().getInt("selIndex");
                //取消订单
                cancelOrder(selIndex);
            } else if (msg.what == 3) {
                //申请退款
                int selIndex = msg.getData().getInt("selIndex");
                requireRefundOrder(selIndex);
            } else if (msg.what == 4) {
                //不做处理
            } else if (msg.what == 5) {
                int selIndex = msg.getData().getInt("selIndex");
                //取消退款申请
                cancelRefundOrder(selIndex);
            }
            super.handleMessage(msg);
        }
    };

    /**************************************************************
     *      订单状态更改操作
     **************************************************************/

    //给btn添加点击监听
    private void responseBtnClick(final Button btnLeft, final Button btnRight, final Order order, final int position) {
        // A new listener is set on every bind and replaces the one from the row's earlier order,
        // so the captured order and position always belong to the row now shown.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is read at click time from the captured Order. States with no case (0,
                // 6, 8) are the ones whose left button the tables hide.
                switch (order.getState()) {
                    case -1://已取消
                    case 10://已完成
                    case 13://退款完成
                        //删除订单
                        PublicMethod.showDelOrderAlertDialog(mContext, handler, position);
                        break;
                    case 1://待付款
                        //取消订单
                        PublicMethod.showCancelOrderAlertDialog(mContext, handler, position);
                        break;
                    case 2://已付款
                    case 3://已确认
                    case 5://开始制作
                    case 7://开始配送
                    case 11://退款申请中
                    case 12://等待退款
                        //联系客服
                        PublicMethod.showCallServiceAlertDialog(mContext);
                        break;
                }
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cases match the non-empty right labels: -1, 10 and 13 reorder, 1 pays, 2 and
                // 3 request a refund, 8 reviews, and 11 cancels a refund request.
                switch (order.getState()) {
                    case -1:
                    case 10:
                    case 13:
                    {
                        //再来一单
                        Intent intentAdd = new Intent();
                        // Reorder opens the product detail screen, filled from this order's name,
                        // formatted price, product id, introductions and photo URLs.
                        intentAdd.setClass(mContext, OrderDetailActivity.class);
                        intentAdd.putExtra("BloomName", order.getName());
                        String commodityPrice = String.format("%03d", order.getCommodityPrice());
                        // Splits the price in fen, padded to three digits, before the last two
                        // digits, e.g. 1990 becomes "￥19.90" and 5 "￥0.05".
                        String bloomPrice = "￥" + commodityPrice.substring(0, commodityPrice.length() - 2)
                                + "." + commodityPrice.substring(commodityPrice.length() - 2, commodityPrice.length());
                        intentAdd.putExtra("BloomPrice", bloomPrice);
                        intentAdd.putExtra("BloomId", order.getBloomId());
                        intentAdd.putExtra("introductions", order.getBloomIntroductions());

                        // Copies every detail photo URL in order; an order with no photos sends an
                        // empty array.
                        String[] detailPaths = new String[order.getDetailPhotos().size()];
                        for (int i = 0; i < detailPaths.length; i++) {
                            detailPaths[i] = order.getDetailPhotos().get(i).getUrl();
                        }
                        intentAdd.putExtra("detailPhotoPaths", detailPaths);
                        mContext.startActivity(intentAdd);
                    }
                        break;
                    case 1:
                    {
                        //付款
                        Intent intentPay = new Intent();
                        intentPay.setClass(mContext, OnlinePaymentActivity.class);
                        intentPay.putExtra("orderId", order.getOrderId());
                        // The payment price is passed as the raw integer in fen, not as a
                        // formatted string.
                        intentPay.putExtra("payment_price", order.getPaymentPrice());
                        mContext.startActivity(intentPay);
                    }
                        break;
                    case 2:
                    case 3:
                    {
                        //申请退款
                        PublicMethod.showRequireRefundOrderAlertDialog(mContext, handler, position);
                    }
                        break;
                    case 8:
                        //去评价
                        PublicMethod.showMessage(mContext, "去评价");
                        break;
                    case 11:
                        //取消退款申请
                        PublicMethod.showCancelRefundOrderAlertDialog(mContext, handler, position);
                        break;
                }
            }
        });
    }

    /**
     * 删除订单
     *
     * @param selIndex 选中的订单
     */
    private void delSelectOrder(final int selIndex) {
        String url = "https://orders.example/1.6/order/delete";
        // The order id is read at the index given in the message before the request is sent; the
        // same index is used again when the response arrives.
        String orderId = myOrdersList.get(selIndex).getOrderId();
        // The progress dialog opens before the request, and each callback hides it first, whatever
        // the outcome.
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(mContext, "正在删除");
        API.delOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    // With org.json, a missing or non-boolean "object" reads as false, so it takes
                    // the error branch.
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        PublicMethod.showMessage(mContext, "删除成功");
                        // Removing by index shifts all later orders up one position;
                        // notifyDataSetChanged then rebinds the visible rows.
                        myOrdersList.remove(selIndex);
                        notifyDataSetChanged();
                    } else {
                        // If "error" or its "message" is missing, a JSONException is thrown and
                        // caught below; the user then sees no message.
                        String message = resultObject.getJSONObject("error").getString("message");
                        PublicMethod.showMessage(mContext, message);
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed; the progress dialog is already hidden
                    // and the list is left unchanged.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                // Any HTTP failure shows the same generic text and leaves the order as it was.
                PublicMethod.showMessage(mContext, "请求失败");
            }
        });

    }

    /**
     * 取消订单
     *
     * @param selIndex 选中的订单
     */
    private void cancelOrder(final int selIndex) {
        String url = "https://orders.example/1.6/order/close";
        // The order id is taken at selIndex; only the order's state changes on success, so the
        // indices of other rows stay valid.
        String orderId = myOrdersList.get(selIndex).getOrderId();

        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(mContext, "正在取消订单");
        API.cancelOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        PublicMethod.showMessage(mContext, "订单取消成功");
                        //显示订单取消状态
                        myOrdersList.get(selIndex).setState(-1);
                        notifyDataSetChanged();
                    } else {
                        String message = resultObject.getJSONObject("error").getString("message");
                        PublicMethod.showMessage(mContext, message);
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
     * 申请退款
     */
    private void requireRefundOrder(final int selIndex) {
        // Sent only for orders in state 2 or 3, the states that show the refund button.
        String url = "https://orders.example/1.6/order/refund";
        String orderId = myOrdersList.get(selIndex).getOrderId();

        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(mContext, "正在申请退款");

        API.requireRefundOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        PublicMethod.showMessage(mContext, "退款申请成功");
                        //显示退款申请状态
                        myOrdersList.get(selIndex).setState(11);
                        notifyDataSetChanged();
                    } else {
                        // Unlike delete and cancel, this path ignores the server's error object
                        // and shows a fixed failure text.
                        PublicMethod.showMessage(mContext, "退款申请失败");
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
     * 取消退款
     */
    private void cancelRefundOrder(final int selIndex) {
        // Reached only from state 11; on success the order goes back to the paid state.
        String url = "https://orders.example/1.6/order/refund/cancel";
        String orderId = myOrdersList.get(selIndex).getOrderId();
        final SweetAlertDialog sweetAlertDialog = PublicMethod.showsweetAlertDialog(mContext, "正在取消申请退款");
        API.cancelOrder(url, orderId, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PublicMethod.hideSweetAlertDialog(sweetAlertDialog);
                try {
                    JSONObject resultObject = new JSONObject(responseString);
                    boolean result = resultObject.optBoolean("object");
                    if (result) {
                        PublicMethod.showMessage(mContext, "取消退款申请成功");
                        //恢复已付款状态
                        myOrdersList.get(selIndex).setState(2);
                        notifyDataSetChanged();
                    } else {
                        // As with the refund request, the server's error detail is not read here.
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

}

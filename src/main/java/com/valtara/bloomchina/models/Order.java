/*
 * Holds one order as read from the server, mostly through plain getters and setters; Anonymity has
 * a setter only. The one derived value is DeliveryDate. setDeliveryDate takes the start and end
 * timestamps of the delivery window and stores a single display string, and getDeliveryDate
 * returns that string, not the timestamps.
 */
package com.valtara.bloomchina.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One order of the user; Amount is a count, the prices and the coupon face value are in fen.
 */
public class Order {
    private int Amount;

    /**
     * Both prices are whole fen, so 12800 means 128.00 yuan.
     */
    private int CommodityPrice;

    private int PaymentPrice;

    /**
     * State and PayMethod are stored as the int codes sent, with no checking here.
     */
    private int State;

    private int PayMethod;

    private int CouponFaceValue;

    private String Name;

    private String BloomId;

    private String BloomIntroductions;

    private String ReceiverName;

    private String ReceiverPhone;

    private String DeliveryAddress;

    /**
     * Holds the text built by setDeliveryDate, or the two raw timestamps joined by "-" when they
     * could not be parsed.
     */
    private String DeliveryDate;

    private String OrderNO;

    private String OrderId;

    private String CreateTime;

    private String CardMessage;

    private String Remark;

    private String Signature;

    private boolean Anonymity;

    /**
     * Starts as an empty list, as in Bloom, until setDetailPhotos replaces it.
     */
    private ArrayList<DetailPhoto> DetailPhotos = new ArrayList<DetailPhoto>();

    public int getAmount() {
        return Amount;
    }

    public void setAmount(int amount) {
        Amount = amount;
    }

    public int getCommodityPrice() {
        return CommodityPrice;
    }

    public void setCommodityPrice(int commodityPrice) {
        CommodityPrice = commodityPrice;
    }

    public int getPaymentPrice() {
        return PaymentPrice;
    }

    public void setPaymentPrice(int paymentPrice) {
        PaymentPrice = paymentPrice;
    }

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public int getPayMethod() {
        return PayMethod;
    }

    public void setPayMethod(int payMethod) {
        PayMethod = payMethod;
    }

    public int getCouponFaceValue() {
        return CouponFaceValue;
    }

    public void setCouponFaceValue(int couponFaceValue) {
        CouponFaceValue = couponFaceValue;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getBloomId() {
        return BloomId;
    }

    public void setBloomId(String bloomId) {
        BloomId = bloomId;
    }

    public String getBloomIntroductions() {
        return BloomIntroductions;
    }

    public void setBloomIntroductions(String bloomIntroductions) {
        BloomIntroductions = bloomIntroductions;
    }

    public String getReceiverName() {
        return ReceiverName;
    }

    public void setReceiverName(String receiverName) {
        ReceiverName = receiverName;
    }

    public String getReceiverPhone() {
        return ReceiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        ReceiverPhone = receiverPhone;
    }

    public String getDeliveryAddress() {
        return DeliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        DeliveryAddress = deliveryAddress;
    }

    public String getDeliveryDate() {
        return DeliveryDate;
    }

    /**
     * Builds the delivery window shown after "收货时间: ", e.g. "2026-12-20 09:00-12:00" (the end
     * date is repeated only when it is another day). As elsewhere in the app, the 'Z' is read as a
     * literal, so the times keep the digits the server sent. Times that cannot be read are shown
     * as sent.
     */
    public void setDeliveryDate(String isoFrom, String isoTo) {
        // The pattern requires milliseconds: a value ending in T09:00:00.000Z parses, but one
        // without the .SSS part throws ParseException and takes the fallback.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        try {
            // Both values are parsed before DeliveryDate is assigned, so a failure on either
            // leaves no half-built string.
            Date from = isoFormat.parse(isoFrom);
            Date to = isoFormat.parse(isoTo);
            // The day strings are compared instead of the Date objects. A window from 09:00 to
            // 12:00 on one day gives "day 09:00-12:00", while one from 21:00 to 01:00 the next day
            // gives "day 21:00-nextday 01:00".
            String toDay = dayFormat.format(to);
            DeliveryDate = dayFormat.format(from) + " " + timeFormat.format(from) + "-"
                    + (toDay.equals(dayFormat.format(from)) ? "" : toDay + " ") + timeFormat.format(to);
        } catch (ParseException e) {
            e.printStackTrace();
            // In the fallback the date hyphens of each timestamp sit beside the joining "-", and
            // the result is kept as is.
            DeliveryDate = isoFrom + "-" + isoTo;
        }
    }

    public String getOrderNO() {
        return OrderNO;
    }

    public void setOrderNO(String orderNO) {
        OrderNO = orderNO;
    }

    public String getOrderId() {
        return OrderId;
    }

    public void setOrderId(String orderId) {
        OrderId = orderId;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public String getCardMessage() {
        return CardMessage;
    }

    public void setCardMessage(String cardMessage) {
        CardMessage = cardMessage;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public void setAnonymity(boolean anonymity) {
        Anonymity = anonymity;
    }

    public ArrayList<DetailPhoto> getDetailPhotos() {
        return DetailPhotos;
    }

    public void setDetailPhotos(ArrayList<DetailPhoto> detailPhotos) {
        DetailPhotos = detailPhotos;
    }
}

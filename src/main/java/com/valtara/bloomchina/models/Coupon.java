/*
 * Holds one coupon: name, an int FaceValue, expiry time as text, a conversion code and the
 * CouponId. It has plain getters and setters, except ConversionCode, which has only a setter.
 */
package com.valtara.bloomchina.models;

/**
 * One coupon of the user; FaceValue is in fen.
 */
public class Coupon {
    private String Name;

    /**
     * A value of 500 means 5.00 yuan; an int cannot hold part of a fen.
     */
    private int FaceValue;

    private String ExpirationTime;

    private String ConversionCode;

    private String CouponId;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getFaceValue() {
        return FaceValue;
    }

    public void setFaceValue(int faceValue) {
        FaceValue = faceValue;
    }

    public String getExpirationTime() {
        return ExpirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        ExpirationTime = expirationTime;
    }

    public void setConversionCode(String conversionCode) {
        ConversionCode = conversionCode;
    }

    public String getCouponId() {
        return CouponId;
    }

    public void setCouponId(String couponId) {
        CouponId = couponId;
    }
}

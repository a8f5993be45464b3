/*
 * Holds one delivery address of the user: receiver name, phone number, District and Street as
 * separate strings, and the AddressId that identifies the address. It has plain getters and
 * setters only.
 */
package com.valtara.bloomchina.models;

/**
 * One delivery address of the user.
 */
public class Contact {
    private String UserName;

    private String PhoneNumber;

    private String District;

    private String Street;

    /**
     * AddressId is the identifier string, kept apart from the display fields above.
     */
    private String AddressId;

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getDistrict() {
        return District;
    }

    public void setDistrict(String district) {
        District = district;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String street) {
        Street = street;
    }

    public String getAddressId() {
        return AddressId;
    }

    public void setAddressId(String addressId) {
        AddressId = addressId;
    }
}

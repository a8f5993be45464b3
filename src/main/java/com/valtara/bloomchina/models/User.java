/*
 * Holds the profile of the logged-in user, or of a visitor, as strings. Access_token is what
 * screens check for a login: SystemSettingActivity hides logout when PublicMethod.isEmpty is true
 * for it. It has plain getters and setters only.
 */
package com.valtara.bloomchina.models;

/**
 * The logged-in user (or, with an empty access token, a visitor); saved and read by PreferenceUtil.
 */
public class User {
    /**
     * Checked with PublicMethod.isEmpty, so a null token and "" both count as not logged in.
     */
    private String Access_token;

    private String UserId;

    private String HeadViewURL;

    private String Nickname;

    private String PhoneNumber;

    private String UserName;

    /**
     * Birthday and Gender are plain text; no format is enforced here.
     */
    private String Birthday;

    private String Gender;

    public String getAccess_token() {
        return Access_token;
    }

    public void setAccess_token(String access_token) {
        Access_token = access_token;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getHeadViewURL() {
        return HeadViewURL;
    }

    public void setHeadViewURL(String headViewURL) {
        HeadViewURL = headViewURL;
    }

    public String getNickname() {
        return Nickname;
    }

    public void setNickname(String nickname) {
        Nickname = nickname;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }
}

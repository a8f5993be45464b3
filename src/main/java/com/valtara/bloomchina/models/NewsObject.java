/*
 * Plain data holder for one news item: a content link, a photo link and a deleted flag, each with
 * a getter and setter and no other logic.
 */
package com.valtara.bloomchina.models;

public class NewsObject {
    private String contentURL;

    private boolean isDeleted;

    private String photoUrl;

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getContentURL() {
        return contentURL;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

}

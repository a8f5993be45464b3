package com.valtara.bloomchina.models;

/**
 * One photo of a commodity; width and height are kept as the server sends them (text).
 */
public class DetailPhoto {
    private String Name;

    private String Url;

    private String Width;

    private String Height;

    public void setName(String name) {
        Name = name;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public void setWidth(String width) {
        Width = width;
    }

    public void setHeight(String height) {
        Height = height;
    }
}

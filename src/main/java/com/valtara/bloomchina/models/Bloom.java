/*
 * Holds one commodity as parsed from server data: name and subtitle, price text, id, introductions
 * text, an introduction picture, a list of detail photos and a boolean Favicon. It has plain
 * getters and setters, and IntroducePic has a setter only.
 */
package com.valtara.bloomchina.models;

import java.util.ArrayList;

/**
 * One commodity. Price is the text shown, already formatted (e.g. "￥128.00"). DetailPhotos is
 * never null: a commodity parsed without photos keeps an empty list.
 */
public class Bloom {
    private String Name;

    private String SubName;

    private String Price;

    private String Id;

    /**
     * Raw text; PublicMethod.formatToStringArray splits a JSON array of strings into alternating
     * label and text entries and yields none for anything else.
     */
    private String Introductions;

    private String IntroducePic;

    /**
     * setDetailPhotos stores the list it is given in place of this one, so callers must pass a
     * non-null list to keep the empty-list default meaningful.
     */
    private ArrayList<DetailPhoto> DetailPhotos = new ArrayList<DetailPhoto>();

    /**
     * Read through isFavicon.
     */
    private boolean Favicon;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSubName() {
        return SubName;
    }

    public void setSubName(String subName) {
        SubName = subName;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getIntroductions() {
        return Introductions;
    }

    public void setIntroductions(String introductions) {
        Introductions = introductions;
    }

    public void setIntroducePic(String introducePic) {
        IntroducePic = introducePic;
    }

    public ArrayList<DetailPhoto> getDetailPhotos() {
        return DetailPhotos;
    }

    public void setDetailPhotos(ArrayList<DetailPhoto> detailPhotos) {
        DetailPhotos = detailPhotos;
    }

    public boolean isFavicon() {
        return Favicon;
    }

    public void setFavicon(boolean favicon) {
        Favicon = favicon;
    }
}

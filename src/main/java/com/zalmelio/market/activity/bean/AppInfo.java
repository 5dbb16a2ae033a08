/*
 * Holds one app's store-list fields, serializable so it can be passed between screens.
 * DataHelper.fill copies each field from the JSON key of the same name, leaving an empty string
 * for a missing text key and 0 for a missing number.
 */
package com.zalmelio.market.activity.bean;

import java.io.Serializable;

/**
 * One app of a store list. object holds the row bound to it and is not serialized.
 */
public class AppInfo implements Serializable {
    /**
     * The id is what DataHelper sends as "id" to ask for this app's detail, comments or
     * same-publisher list.
     */
    private String id;
    private String displayName;
    private String packageName;
    private String publisherName;
    private String icon;
    private String url;
    private String versionName;
    private long apkSize;
    private double ratingScore;
    /**
     * Being transient, the attached object is left out of Java serialization, so a deserialized
     * copy has it null and must have it set again.
     */
    private transient Object object;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public double getRatingScore() {
        return ratingScore;
    }

    public void setRatingScore(double ratingScore) {
        this.ratingScore = ratingScore;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}

/*
 * Holds one user comment on an app. DataHelper.getContentBean fills one per entry of the reply's
 * "list" array, using the JSON keys of the same names.
 */
package com.zalmelio.market.activity.bean;

/**
 * One user comment; updateTime is in milliseconds.
 */
public class Content {
    private String nickname;
    private long updateTime;
    private String device;
    private String commentValue;
    private String versionName;
    /**
     * The star value given with the comment; a reply without it leaves 0, as a missing updateTime
     * does.
     */
    private double pointValue;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getCommentValue() {
        return commentValue;
    }

    public void setCommentValue(String commentValue) {
        this.commentValue = commentValue;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public double getPointValue() {
        return pointValue;
    }

    public void setPointValue(double pointValue) {
        this.pointValue = pointValue;
    }
}

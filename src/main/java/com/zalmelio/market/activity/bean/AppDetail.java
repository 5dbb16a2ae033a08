/*
 * Holds what an app's detail page shows, on top of the list fields inherited from AppInfo.
 * DataHelper.toDetail fills it from one JSON reply, appending screenshot urls and related apps to
 * the two lists.
 */
package com.zalmelio.market.activity.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's detail page: its list fields plus introduction, screenshots and related apps.
 */
public class AppDetail extends AppInfo {
    private String introduction;
    private String changeLog;
    private long updateTime;
    /**
     * Both lists start empty and are never replaced, so the getters never return null and the
     * parser can append to them directly.
     */
    private ArrayList<String> screenshot = new ArrayList<>();
    private ArrayList<AppInfo> relateAppInfoList = new ArrayList<>();

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public List<String> getScreenshot() {
        return screenshot;
    }

    public List<AppInfo> getRelateAppInfoList() {
        return relateAppInfoList;
    }
}

package com.zalmelio.market.activity.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of apps from the store; the list is never null.
 */
public class AppInfoList {
    private final List<AppInfo> appinfos = new ArrayList<>();

    public List<AppInfo> getAppinfos() {
        return appinfos;
    }
}

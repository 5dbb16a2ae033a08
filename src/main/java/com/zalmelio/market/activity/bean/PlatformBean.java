package com.zalmelio.market.activity.bean;

import android.content.Intent;

/**
 * A category tile: its name, icon and the screen it opens. It is clickable when it carries an
 * intent.
 */
public class PlatformBean {
    private final String name;
    private final int imgId;
    private final Intent intent;

    public PlatformBean(String name, int imgId, Intent intent) {
        this.name = name;
        this.imgId = imgId;
        this.intent = intent;
    }

    public String getName() {
        return name;
    }

    public int getImgId() {
        return imgId;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isClick() {
        return intent != null;
    }
}

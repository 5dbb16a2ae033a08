package com.zalmelio.market.activity.base;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen: a support FragmentActivity with a modal loading indicator.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * When the 5-star prompt last ran; the screens show it at most once every two minutes.
     */
    protected static long time;

    private ProgressDialog loadDialog;

    public void showLoadDialog() {
        if (loadDialog == null) {
            loadDialog = new ProgressDialog(this);
            loadDialog.setMessage("加载中...");
            loadDialog.setCancelable(false);
        }
        if (!isFinishing()) {
            loadDialog.show();
        }
    }

    public void hideLoadDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideLoadDialog();
        super.onDestroy();
    }
}

package com.zalmelio.market.activity.base;

import android.support.v4.app.Fragment;

/**
 * Base of the tab pages. Tabs are switched by showing and hiding fragments, so a page learns that
 * it is seen for the first time either when it resumes visible or when it is later shown.
 */
public class BaseFragment extends Fragment {

    private boolean isFirstVisibleDone = false;

    /**
     * Called once, the first time the fragment is visible with its view made.
     */
    protected void onFragmentFirstVisible() {
    }

    @Override
    public void onResume() {
        super.onResume();
        checkFirstVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        checkFirstVisible();
    }

    private void checkFirstVisible() {
        if (!isFirstVisibleDone && !isHidden() && isResumed() && getView() != null) {
            isFirstVisibleDone = true;
            onFragmentFirstVisible();
        }
    }

    public void showLoadDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoadDialog();
        }
    }

    public void hideLoadDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideLoadDialog();
        }
    }
}

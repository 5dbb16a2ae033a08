/*
 * Stand-in for SwipeToLoadLayout's refresh listener (com.aspsine.swipetoloadlayout), which no
 * registry serves.
 */
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {

    void onRefresh();
}

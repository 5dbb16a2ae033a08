/*
 * Stand-in for SwipeToLoadLayout's load-more listener (com.aspsine.swipetoloadlayout), which no
 * registry serves.
 */
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {

    void onLoadMore();
}

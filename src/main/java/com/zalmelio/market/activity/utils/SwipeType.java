package com.zalmelio.market.activity.utils;

/**
 * Why a list is being loaded: its first page, a further page, or a refresh from page 0.
 */
public enum SwipeType {
    LOAD, LOAD_MORE, REFRESH
}

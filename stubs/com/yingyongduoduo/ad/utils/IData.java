/*
 * Stand-in for the ad SDK's IData constants, which no registry serves.
 */
package com.yingyongduoduo.ad.utils;

public interface IData {

    String DEFAULT_GZH_CACHE = "gzh_cache";
}

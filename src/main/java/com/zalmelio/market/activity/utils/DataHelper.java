/*
 * Builds GET requests to the store server and turns the JSON replies into beans. Each public query
 * names an endpoint and its query parameters; get() sends the request and returns the parsed
 * object, or null on 404; toList, toDetail and getContentBean map the fields, with fill() copying
 * the shared app fields into AppInfo or AppDetail. Every call blocks on network I/O and throws on
 * connection, HTTP or JSON failures, so callers run it off the main thread and catch its
 * exceptions.
 */
package com.zalmelio.market.activity.utils;

import android.content.Context;

import com.pjyxxz.vbd.R;
import com.zalmelio.market.activity.bean.AppDetail;
import com.zalmelio.market.activity.bean.AppInfo;
import com.zalmelio.market.activity.bean.AppInfoList;
import com.zalmelio.market.activity.bean.Content;
import com.zalmelio.market.activity.bean.ContentBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the store's lists, details and comments from the server named by R.string.store_server.
 * Pages count from 0; an unknown app gives null.
 */
public class DataHelper {

    public static String imei = "";

    /**
     * Each category is "title,typeID"; the icon arrays run parallel to the name arrays.
     */
    public static int[] APPTypeIcons = {R.drawable.type_video, R.drawable.type_social, R.drawable.type_tool, R.drawable.type_shop};
    /**
     * Splitting "影音,1" at the comma gives the title 影音 and typeID 1, the value passed as "type" to
     * the category queries; names[i] goes with icons[i].
     */
    public static String[] APPTypeNames = {"影音,1", "社交,2", "工具,3", "购物,4"};
    public static int[] GameTypeIcons = {R.drawable.type_casual, R.drawable.type_action, R.drawable.type_chess, R.drawable.type_strategy};
    public static String[] GameTypeNames = {"休闲,11", "动作,12", "棋牌,13", "策略,14"};

    /**
     * One shared instance; DataHelper keeps no per-request state, so callers on different threads
     * can share it.
     */
    private static final DataHelper instance = new DataHelper();

    private DataHelper() {
    }

    public static DataHelper getInstance() {
        return instance;
    }

    //总精品
    public AppInfoList getZongJinPing(Context ctx) throws Exception {
        // The featured list takes no page, so it is a single fetch.
        return toList(get(ctx, "list", "kind", "featured"));
    }

    //总排行
    public AppInfoList getZongPaiHang(Context ctx, int page) throws Exception {
        // For page 2 this asks for list?kind=ranking&page=2.
        return toList(get(ctx, "list", "kind", "ranking", "page", page));
    }

    public AppInfoList getFenleiJinPing(Context ctx, String typeID) throws Exception {
        return toList(get(ctx, "list", "kind", "featured", "type", typeID));
    }

    public AppInfoList getFenleiPaiHang(Context ctx, String typeID, int page) throws Exception {
        return toList(get(ctx, "list", "kind", "ranking", "type", typeID, "page", page));
    }

    //分类新品,最新的在前
    public AppInfoList getFenleiXinPing(Context ctx, String typeID, int page) throws Exception {
        return toList(get(ctx, "list", "kind", "newest", "type", typeID, "page", page));
    }

    /**
     * Lists other apps from the same publisher as appId, page by page.
     */
    public AppInfoList getSameDev(Context ctx, String appId, int page) throws Exception {
        return toList(get(ctx, "samedev", "id", appId, "page", page));
    }

    public AppInfoList getSearchResult(Context ctx, String keyword, int page) throws Exception {
        return toList(get(ctx, "search", "keyword", keyword, "page", page));
    }

    public AppDetail getAppDetail(Context ctx, String id) throws Exception {
        return toDetail(get(ctx, "detail", "id", id));
    }

    public AppDetail getAppDetailByPackageName(Context ctx, String packageName) throws Exception {
        return toDetail(get(ctx, "detail", "package", packageName));
    }

    public ContentBean getContentBean(Context ctx, String appId, int page) throws Exception {
        // A 404 for the comments gives null here, not an empty bean.
        JSONObject o = get(ctx, "comments", "id", appId, "page", page);
        if (o == null) {
            return null;
        }
        ContentBean bean = new ContentBean();
        // The reply must carry a "list" array; without it getJSONArray throws.
        JSONArray array = o.getJSONArray("list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject c = array.getJSONObject(i);
            Content content = new Content();
            content.setNickname(c.optString("nickname"));
            content.setUpdateTime(c.optLong("updateTime"));
            content.setDevice(c.optString("device"));
            content.setCommentValue(c.optString("commentValue"));
            content.setVersionName(c.optString("versionName"));
            content.setPointValue(c.optDouble("pointValue", 0));
            bean.getList().add(content);
        }
        // The summary fields default to 0 when missing, so a reply without ratings gives all-zero
        // totals.
        bean.setScore(o.optDouble("score", 0));
        bean.setPointCount(o.optInt("pointCount"));
        bean.setPointCounts(o.optDouble("point1Count", 0), o.optDouble("point2Count", 0),
                o.optDouble("point3Count", 0), o.optDouble("point4Count", 0), o.optDouble("point5Count", 0));
        return bean;
    }

    /**
     * GETs path with the given name/value pairs as URL-encoded query parameters. A 404 gives null.
     */
    private JSONObject get(Context ctx, String path, Object... params) throws Exception {
        // The endpoint is appended straight after R.string.store_server with no separator added.
        StringBuilder url = new StringBuilder(ctx.getString(R.string.store_server)).append(path);
        // params alternate name, value, name, value, so an odd count throws when the missing value
        // is read. The first pair opens the query with '?', the rest join with '&', and each value
        // is URL-encoded as UTF-8 text, so a keyword like "a b" is sent as "a+b".
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            // A 404 means no such app or list, and callers turn null into an empty list or a null
            // result; other error codes throw from getInputStream.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The whole body is buffered and decoded as UTF-8; a reply that is not a JSON object
            // throws.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A null reply gives an empty list, so list callers never see null; a reply without "appinfos"
     * throws.
     */
    private AppInfoList toList(JSONObject o) throws Exception {
        AppInfoList list = new AppInfoList();
        if (o != null) {
            JSONArray array = o.getJSONArray("appinfos");
            for (int i = 0; i < array.length(); i++) {
                list.getAppinfos().add(fill(new AppInfo(), array.getJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Null passes through, so an unknown app gives a null detail. The screenshot and
     * relateAppInfoList arrays are required; a reply missing either throws.
     */
    private AppDetail toDetail(JSONObject o) throws Exception {
        if (o == null) {
            return null;
        }
        AppDetail detail = fill(new AppDetail(), o);
        detail.setIntroduction(o.optString("introduction"));
        detail.setChangeLog(o.optString("changeLog"));
        detail.setUpdateTime(o.optLong("updateTime"));
        JSONArray shots = o.getJSONArray("screenshot");
        for (int i = 0; i < shots.length(); i++) {
            detail.getScreenshot().add(shots.getString(i));
        }
        JSONArray relate = o.getJSONArray("relateAppInfoList");
        for (int i = 0; i < relate.length(); i++) {
            detail.getRelateAppInfoList().add(fill(new AppInfo(), relate.getJSONObject(i)));
        }
        return detail;
    }

    /**
     * Generic so the same mapping fills AppInfo and AppDetail and returns the subtype.
     */
    private static <T extends AppInfo> T fill(T info, JSONObject o) {
        info.setId(o.optString("id"));
        info.setDisplayName(o.optString("displayName"));
        info.setPackageName(o.optString("packageName"));
        info.setPublisherName(o.optString("publisherName"));
        info.setIcon(o.optString("icon"));
        info.setUrl(o.optString("url"));
        info.setVersionName(o.optString("versionName"));
        info.setApkSize(o.optLong("apkSize"));
        info.setRatingScore(o.optDouble("ratingScore", 0));
        return info;
    }
}

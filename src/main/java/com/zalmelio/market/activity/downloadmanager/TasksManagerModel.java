/*
 * Holds one download task both as a database row and as an in-memory object. The string constants
 * are the column names used by toContentValues and by the cursor mapping in DataKeeper. The int
 * constants are the status codes that DownLoadManager checks when restoring tasks. Sizes are kept
 * as numeric strings that getProgress parses, while the grouping flags and counts and the object
 * field exist only in memory and are not written by toContentValues.
 */
package com.zalmelio.market.activity.downloadmanager;

import android.content.ContentValues;

import java.io.Serializable;

public class TasksManagerModel implements Serializable{
	
    // 表中的字段常量
    public static final String ID = "id";
    /**
     * These values are the stored column names. DISPLAY_NAME's value must keep this spelling to
     * match existing tables.
     */
    public static final String DISPLAY_NAME = "dispalyname";
    /**
     * Each column constant has to match a column of the tasksmanger table, because both
     * toContentValues and DataKeeper's reads by column name use it.
     */
    public static final String ICON = "icon";
    public static final String APK_SIZE = "apk_size";
    public static final String VERSION_NAME = "versionname";
    public static final String APP_ID = "appid";
    public static final String STATUS = "status";
    public static final String DOWN_SIZE = "down_size";
    public static final String IS_DOWN_LOADING = "down_loading";
    public static final String CHANGELOG = "changelog";
    public static final String PACKAGE_NAME = "packagename";
    public static final String URL = "url";
    public static final String PATH= "path";

    
    // 下载状态
    public static final int TASK_START = 0;
    /**
     * Status codes are stored as ints in the status column. DownLoadManager skips TASK_SUCCESS
     * rows on restore and restarts TASK_START and TASK_PROGRESS ones.
     */
    public static final int TASK_STOP = 1;
    public static final int TASK_PROGRESS = 2;
    public static final int TASK_ERROR = 3;
    public static final int TASK_SUCCESS = 4; 
    public static final int DESTROY = 5;
    
    
    /**
     * Extra value carried with the model in memory only; toContentValues does not store it.
     */
    private Object object;
    
    
    
    
    public Object getObject() {
    	return object;
    }


    public void setObject(Object object) {
    	this.object = object;
    }


    /**
     * Set by DataKeeper.getAllDownLoadInfo on the first unfinished and first finished entries,
     * together with the group sizes; on every other model they stay false and 0.
     */
    private boolean isFirstFinish;
    private boolean isFirstOther;
    private int finishCount;
    private int otherCount;

    public boolean isFirstFinish() {
		return isFirstFinish;
	}


	public void setFirstFinish(boolean isFirstFinish) {
		this.isFirstFinish = isFirstFinish;
	}


	public boolean isFirstOther() {
		return isFirstOther;
	}


	public void setFirstOther(boolean isFirstOther) {
		this.isFirstOther = isFirstOther;
	}


	public int getFinishCount() {
		return finishCount;
	}


	public void setFinishCount(int finishCount) {
		this.finishCount = finishCount;
	}


	public int getOtherCount() {
		return otherCount;
	}


	public void setOtherCount(int otherCount) {
		this.otherCount = otherCount;
	}


	/**
	 * Total size as a decimal string. getProgress parses it, and DataKeeper treats a task as
	 * finished when downSize holds the same text.
	 */
	private String apkSize;
    public String getApkSize() {
		return apkSize;
	}


	public void setApkSize(String apkSize) {
		this.apkSize = apkSize;
	}
	private String icon;
    public String getIcon() {
		return icon;
	}


	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	
	//  表中的字段
    private int id;
    private String displayName;
    private String versionName;
    private String appId;
    private String changeLog;
    private String packageName;
    private String url;
    private String path;
    private int status;
    private int isOnDownloading;
    private String downSize;
    
    public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getAppId() {
		return appId;
	}


	public void setAppId(String appId) {
		this.appId = appId;
	}


	public String getDisplayName() {
		return displayName;
	}


	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}


	public String getChangeLog() {
		return changeLog;
	}


	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}


	public String getPackageName() {
		return packageName;
	}


	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}


	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns a percentage from two numeric strings, truncated toward zero. Example: downSize
	 * "512" and apkSize "2048" give 100*512/2048 = 25. An apkSize of "0" returns 0 before downSize
	 * is parsed, and a null or non-numeric string makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public int getProgress(){
		long _apkSize = Long.parseLong(apkSize);
		if(_apkSize == 0){
			return 0;
		}
		long _curProgress = Long.parseLong(downSize);
		return (int)(100 * _curProgress / _apkSize);
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public String getVersionName() {
		return versionName;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	public String getDownSize() {
		return downSize;
	}


	public void setDownSize(String downSize) {
		this.downSize = downSize;
	}


	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}


	public int getIsOnDownloading() {
		return isOnDownloading;
	}


	public void setIsOnDownloading(int isOnDownloading) {
		this.isOnDownloading = isOnDownloading;
	}


	/**
	 * Includes every persisted column, id included, so DataKeeper can use the same values for both
	 * insert and update.
	 */
	public ContentValues toContentValues()
    {
        ContentValues cv = new ContentValues();
        cv.put(ID, id);
        cv.put(APP_ID, appId);
        cv.put(DISPLAY_NAME, displayName);
        cv.put(CHANGELOG, changeLog);
        cv.put(PACKAGE_NAME, packageName);
        cv.put(URL, url);
        cv.put(VERSION_NAME, versionName);
        cv.put(PATH, path);
        cv.put(ICON, icon);
        cv.put(APK_SIZE, apkSize);
        cv.put(STATUS, status);
        cv.put(DOWN_SIZE, downSize);
        cv.put(IS_DOWN_LOADING, isOnDownloading);
        return cv;
    }
    
}

/*
 * Stores download task records in the SQLite table tasksmanger through one shared writable
 * database, which is opened when the class is first used. saveDownLoadInfo writes a
 * TasksManagerModel as an insert or an update keyed on its id. The read methods map every column
 * back into new TasksManagerModel objects using that class's column constants. getAllDownLoadInfo
 * also reorders the rows so unfinished tasks come before finished ones, and it marks the first
 * entry of each group with the group's size; DownLoadManager reads this list when it restores
 * tasks.
 */
package com.zalmelio.market.activity.downloadmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalmelio.market.activity.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class DataKeeper {
	
    //当数据库发生锁定的情况，设置一个最大尝试的开锁次数
    private int doSaveTimes = 0;
    
    private TasksManagerDBOpenHelper dbhelper = null;
    /**
     * The database handle is opened once in the constructor and kept for the life of the
     * singleton; no method here closes it.
     */
    private SQLiteDatabase db = null;
    
    
    private static class InstanceHolder 
    {
        /**
         * The holder class is initialised only on the first getDataKeeper call, so the database
         * opens lazily, and JVM class initialisation makes that happen exactly once even with
         * concurrent callers.
         */
        private static final DataKeeper instance = new DataKeeper();
    }
     
    private DataKeeper() 
    {
        // MyApplication.appContext has to be set before the first getDataKeeper call, because the
        // helper is built from it here.
        dbhelper = new TasksManagerDBOpenHelper(MyApplication.appContext);
        db = dbhelper.getWritableDatabase();
    }
    
    public static DataKeeper getDataKeeper()
    {
        return InstanceHolder.instance;
    }
    
    //检查SQL语句中的id是否存在，如果存在，更新该条信息，如果不存在，插入一条新的信息
    public void saveDownLoadInfo(TasksManagerModel downloadInfo)
    {		
    	ContentValues cv= downloadInfo.toContentValues();	
    	Cursor cursor =null;
		try {
			// The id is bound as a query argument. A row found means the record exists and is
			// updated in place; otherwise a new row is inserted, so repeated saves of the same id
			// do not add rows.
			cursor = db.rawQuery("SELECT * from tasksmanger WHERE " + 
		    		TasksManagerModel.ID + " =?", new String[]{downloadInfo.getId() + ""});  
			if(cursor.moveToNext())
			{
			    String whereClause =  TasksManagerModel.ID +  " = ? ";
			   String[] whereArgs = {downloadInfo.getId() + ""};
			    db.update("tasksmanger", cv, whereClause, whereArgs);
			}
			else
			    db.insert("tasksmanger", null, cv);
			cursor.close();
		} catch (Exception e) {
		    //如果SQL数据库发生了锁定的情况，那么就会进入到这个catch块中
			doSaveTimes ++;
			//最多尝试开锁5次
			if(doSaveTimes < 5){
		        // On any exception the whole save is retried recursively, sharing the doSaveTimes
		        // counter. The first failure sets it to 1, and a save that fails five times in a
		        // row stops at the fifth attempt, where the counter reaches 5 and is reset instead
		        // of recursing again.
		        saveDownLoadInfo(downloadInfo);
			}else{
				doSaveTimes = 0;
			}
			
			if(cursor != null){
			    cursor.close();
			}
		} 
		// Reached after a success and as each failed attempt unwinds, so the next call starts with
		// a fresh count of attempts.
		doSaveTimes = 0;
    }
    
    //根据id，查找该条数据，若没有找到，返回null
    public TasksManagerModel getDownLoadInfo(int id)
    {
        TasksManagerModel model = null;
        Cursor c = db.rawQuery("SELECT * FROM tasksmanger WHERE " + 
        		TasksManagerModel.ID+"=?", new String[]{id + ""});  
        // Only the first matching row is read; with no match the method returns null.
        if(c.moveToNext())
        {
        	model = new TasksManagerModel();
            model.setId(c.getInt(c.getColumnIndex(TasksManagerModel.ID)));
            model.setAppId(c.getString(c.getColumnIndex(TasksManagerModel.APP_ID)));
            model.setDisplayName(c.getString(c.getColumnIndex(TasksManagerModel.DISPLAY_NAME)));
            model.setChangeLog(c.getString(c.getColumnIndex(TasksManagerModel.CHANGELOG)));
            model.setPackageName(c.getString(c.getColumnIndex(TasksManagerModel.PACKAGE_NAME)));
            model.setUrl(c.getString(c.getColumnIndex(TasksManagerModel.URL)));
            model.setVersionName((c.getString(c.getColumnIndex(TasksManagerModel.VERSION_NAME))));
            model.setPath(c.getString(c.getColumnIndex(TasksManagerModel.PATH)));
            model.setIcon(c.getString(c.getColumnIndex(TasksManagerModel.ICON)));
            model.setApkSize(c.getString(c.getColumnIndex(TasksManagerModel.APK_SIZE)));
            model.setStatus(c.getInt(c.getColumnIndex(TasksManagerModel.STATUS)));
            model.setDownSize(c.getString(c.getColumnIndex(TasksManagerModel.DOWN_SIZE)));
            model.setIsOnDownloading(c.getInt(c.getColumnIndex(TasksManagerModel.IS_DOWN_LOADING)));	
        }
        c.close();
        return model;
    }
    
    
    //获取所有的下载信息（根据获取数据的先后顺序）
    public List<TasksManagerModel> getAllDownLoadInfo()
    {
        List<TasksManagerModel> downloadinfoList = new ArrayList<TasksManagerModel>();
        // Rows come back in whatever order SQLite returns them, because the query has no ORDER BY.
        Cursor c = db.rawQuery("SELECT * FROM tasksmanger", null); //获得游标，向后移动游标
        while(c.moveToNext())
        {
        	TasksManagerModel model = new TasksManagerModel();
            model.setId(c.getInt(c.getColumnIndex(TasksManagerModel.ID)));
            model.setAppId(c.getString(c.getColumnIndex(TasksManagerModel.APP_ID)));
            model.setDisplayName(c.getString(c.getColumnIndex(TasksManagerModel.DISPLAY_NAME)));
            model.setChangeLog(c.getString(c.getColumnIndex(TasksManagerModel.CHANGELOG)));
            model.setPackageName(c.getString(c.getColumnIndex(TasksManagerModel.PACKAGE_NAME)));
            model.setUrl(c.getString(c.getColumnIndex(TasksManagerModel.URL)));
            model.setVersionName((c.getString(c.getColumnIndex(TasksManagerModel.VERSION_NAME))));
            model.setPath(c.getString(c.getColumnIndex(TasksManagerModel.PATH)));
            model.setIcon(c.getString(c.getColumnIndex(TasksManagerModel.ICON)));
            model.setApkSize(c.getString(c.getColumnIndex(TasksManagerModel.APK_SIZE)));
            model.setStatus(c.getInt(c.getColumnIndex(TasksManagerModel.STATUS)));
            model.setDownSize(c.getString(c.getColumnIndex(TasksManagerModel.DOWN_SIZE)));
            model.setIsOnDownloading(c.getInt(c.getColumnIndex(TasksManagerModel.IS_DOWN_LOADING)));
			downloadinfoList.add(model);
        }        
        c.close();
        
        //将已下载完成和未完成的任务进行区分，未完成的排在前面
        if(downloadinfoList.size() > 0){
        	List<TasksManagerModel> finish = new ArrayList<TasksManagerModel>();
        	List<TasksManagerModel> other = new ArrayList<TasksManagerModel>();
        	int finishCount = 0;
        	int otherCount = 0;
        	for (TasksManagerModel model : downloadinfoList) {
        		// A task counts as finished when its down_size text equals its apk_size text. The
        		// comparison is on strings, not numbers, and it calls equals on getDownSize, so
        		// downSize must be non-null here.
        		if(model.getDownSize().equals(model.getApkSize())){
        			finish.add(model);
        			finishCount ++;
        		}else{
        			other.add(model);
        			otherCount ++;
        		}
			}
        	downloadinfoList.clear();
        	if(other.size() > 0){
        		other.get(0).setFirstOther(true);
        		// The post-increment passes the count before incrementing, so the first entry
        		// receives the full count. Example: rows A 10/10, B 3/10 and C 0/10 give the list
        		// B, C, A, where B has firstOther true and otherCount 2, and A has firstFinish
        		// true and finishCount 1.
        		other.get(0).setOtherCount(otherCount ++);
        		downloadinfoList.addAll(other);
        	}
        	if(finish.size() > 0){
        		finish.get(0).setFirstFinish(true);
        		finish.get(0).setFinishCount(finishCount);
        		downloadinfoList.addAll(finish);
        	}
        }
        return downloadinfoList;
    }
    
    /**
     * 根据id找到需要下载的数据
     * @param id
     * @return
     */
    public List<TasksManagerModel> getUserDownLoadInfo(int id){
    	List<TasksManagerModel> downloadinfoList = new ArrayList<TasksManagerModel>();
    	try{
    		// The id is written into the SQL text as a quoted literal rather than bound as an
    		// argument, and the matching rows are returned as a list instead of a single model.
    		Cursor c = db.rawQuery("SELECT * FROM tasksmanger WHERE "+TasksManagerModel.ID +" = '"+id+"'", null);
    		while(c.moveToNext()){
    			TasksManagerModel model = new TasksManagerModel();
    			model.setId(c.getInt(c.getColumnIndex(TasksManagerModel.ID)));
    			model.setAppId(c.getString(c.getColumnIndex(TasksManagerModel.APP_ID)));
    			model.setDisplayName(c.getString(c.getColumnIndex(TasksManagerModel.DISPLAY_NAME)));
    			model.setChangeLog(c.getString(c.getColumnIndex(TasksManagerModel.CHANGELOG)));
    			model.setPackageName(c.getString(c.getColumnIndex(TasksManagerModel.PACKAGE_NAME)));
    			model.setUrl(c.getString(c.getColumnIndex(TasksManagerModel.URL)));
    			model.setVersionName((c.getString(c.getColumnIndex(TasksManagerModel.VERSION_NAME))));
    			model.setPath(c.getString(c.getColumnIndex(TasksManagerModel.PATH)));
    			model.setIcon(c.getString(c.getColumnIndex(TasksManagerModel.ICON)));
    			model.setApkSize(c.getString(c.getColumnIndex(TasksManagerModel.APK_SIZE)));
    			model.setStatus(c.getInt(c.getColumnIndex(TasksManagerModel.STATUS)));
    			model.setDownSize(c.getString(c.getColumnIndex(TasksManagerModel.DOWN_SIZE)));
    			model.setIsOnDownloading(c.getInt(c.getColumnIndex(TasksManagerModel.IS_DOWN_LOADING)));
    			downloadinfoList.add(model);
    		}        
    		c.close();
    	}catch(Exception e){
    		// Any query or mapping failure is only logged, so callers get whatever rows were
    		// collected before it, possibly an empty list.
    		e.printStackTrace();
    	}
    	return downloadinfoList;
    }

    //删除id信息
    public int deleteDownLoadInfo(int id)
    {  	
    	// Returns the number of rows removed, so 0 means no record had that id.
    	return  db.delete("tasksmanger", TasksManagerModel.ID +  " = ? ", new String[]{id + ""});
    }
    
  //清空数据库信息
    public void deleteAllDownLoadInfo()
    {
        // A null where clause makes SQLite delete every row while keeping the table.
        db.delete("tasksmanger", null, null);
    }
}

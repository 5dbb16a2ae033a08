/*
 * Keeps the in-memory list of DownLoader tasks, all running on one fixed pool of five threads. On
 * construction it reads the saved records from DataKeeper, skips finished ones and recreates a
 * DownLoader for each of the rest, restarting those saved as started or in progress. Each
 * DownLoader gets a shared success listener that drops it from the list when it completes, plus a
 * "public" listener shared by all tasks and an optional "private" listener of its own. addTask
 * creates a task only after checking that its id is not already listed and that no file sits at
 * its path.
 */
package com.zalmelio.market.activity.downloadmanager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownLoadManager {
	
	private Context mycontext=null;
	
	/**
	 * Order here is the order tasks were restored or added, and getAllTask and getAllTaskID return
	 * results in that order.
	 */
	private ArrayList<DownLoader> taskList=new ArrayList<DownLoader>(); //下载任务列表
	
	private final int MAX_DOWNLOADING_TASK=5; //最大下载数目
	
	private ThreadPoolExecutor pool; 		//自定义线程池
	
	private  DownLoader.DownLoadSuccess downloadsuccessListener= null;

	private boolean isSupportBreakpoint = false;  
	
	public DownLoadManager(Context context) {
		mycontext = context;
		init(mycontext);
	}
	
	private void init(Context context){

		// Core and maximum size are both 5, so at most five downloads run at once and further
		// tasks wait in a queue of up to 2000. The 30-second keep-alive applies only to threads
		// above the core size, and with equal sizes there are none.
		pool= new ThreadPoolExecutor(MAX_DOWNLOADING_TASK, MAX_DOWNLOADING_TASK,30,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(2000));
        downloadsuccessListener= new  DownLoader.DownLoadSuccess() {

			@Override
			public void onTaskSuccess(int taskID) {
				DownLoader  downLoader=null;
				int taskSize = taskList.size();
				for (int i = 0; i < taskSize; i++) {
					downLoader=taskList.get(i);
					// Stops at the first match. Breaking right after remove also keeps the loop,
					// which uses the cached size, from reading past the shortened list.
					if (downLoader.getTaskID()==taskID) {
						taskList.remove(downLoader);
						break;
					}
				}				
			}
		};
		// 恢复所有下载项
		recoverData(mycontext);
	}
	
	//恢复下载
	private void recoverData(Context mycontext){
		//停止所有的下载任务
		stopAllTask();
		// The list is replaced after stopAllTask has run on the old one; at construction the old
		// list is still empty.
		taskList = new ArrayList<DownLoader>();
		List<TasksManagerModel> sqlDownloadInfoList=DataKeeper.getDataKeeper().getAllDownLoadInfo();
		
		if (sqlDownloadInfoList.size()>0) {
			TasksManagerModel sqlDownLoadInfo=null;
			DownLoader sqlDownLoader=null;
			int listSize = sqlDownloadInfoList.size();
			for (int i = 0; i < listSize; i++) {
				sqlDownLoadInfo=sqlDownloadInfoList.get(i);
				// 已下载完成的任务不再恢复
				if (sqlDownLoadInfo.getStatus() == TasksManagerModel.TASK_SUCCESS) {
					// Tasks saved with TASK_SUCCESS get no DownLoader, so they do not appear in
					// getAllTask or getAllTaskID.
					continue;
				}
				sqlDownLoader=new DownLoader(mycontext, sqlDownLoadInfo, pool, sqlDownLoadInfo.getId(),isSupportBreakpoint,false);
				sqlDownLoader.setDownLoadSuccessListener(downloadsuccessListener);
				// During construction alltasklistener is still null, because setAllTaskListener
				// can only run after the constructor. Restored tasks receive a real public
				// listener only once setAllTaskListener is called.
				sqlDownLoader.setDownLoadListener("public", alltasklistener);
				/**
				 * 下载中或等待下载的任务继续下载
				 */
				if (sqlDownLoadInfo.getStatus()==TasksManagerModel.TASK_PROGRESS||
						sqlDownLoadInfo.getStatus()==TasksManagerModel.TASK_START
						)
				{
					// Tasks saved with any other status, such as TASK_STOP or TASK_ERROR, are
					// listed but left idle until startTask or startAllTask.
					sqlDownLoader.start();
				}
				taskList.add(sqlDownLoader);
			}
		}
	}
	
	public void setSupportBreakpoint(boolean isSupportBreakpoint) {
		// Only a switch from off to on is pushed to existing tasks. Switching off changes the flag
		// for tasks added later but leaves current DownLoaders as they were.
		if(!this.isSupportBreakpoint && isSupportBreakpoint){
			//获取全部
			int taskSize = taskList.size();
			for (int i = 0; i < taskSize; i++) {
				DownLoader downLoader = taskList.get(i);
				downLoader.setSupportBreakpoint(true);
			}
		}
		this.isSupportBreakpoint = isSupportBreakpoint;
	}
	
	/**
	 * 添加任务返回当前任务的状态 0-任务已存在 -1-文件已存在 1-任务新建成功
	 * @param taskInfo
	 * @return
	 */
	public int addTask(TasksManagerModel taskInfo)
	{
		// Example: if id 7 is already in taskList the result is 0. Otherwise, a file at the path
		// or at the path plus .apk gives -1, and neither file gives 1.
		int state = getAttachmentState(taskInfo.getId(), taskInfo.getPackageName(), taskInfo.getPath());
		Log.i("hehe", state+">>>>>>>>>>"+taskInfo.getId());
		if(state == 1){
			DownLoader taskDownLoader=new DownLoader(mycontext, taskInfo, pool,taskInfo.getId(), isSupportBreakpoint, true);
			taskDownLoader.setDownLoadSuccessListener(downloadsuccessListener);
			if (isSupportBreakpoint) {
				taskDownLoader.setSupportBreakpoint(true);
			}else{
				taskDownLoader.setSupportBreakpoint(false);
			}
			taskDownLoader.start();	
			taskDownLoader.setDownLoadListener("public", alltasklistener);		
			taskList.add(taskDownLoader);
			return 1;
		}else{
			return state;
		}
	}

	/**
	 * 0 代表已存在  -1 代表文件已存在  1 代表可以下载
	 * @param id
	 * @param packagename 应用的包名
	 * @param filepath 文件下载对应的文件路径
	 * @return
	 */
	private int getAttachmentState(int id, String packagename, String filepath) {
		int state = -1;
		//判断添加的task是否是新的。
		int taskSize = taskList.size();
		for (int i = 0; i < taskSize; i++) {
			DownLoader downloader = taskList.get(i);
			if(downloader.getTaskID() == id){
				//当前任务已存在
				Log.i("hehe", downloader.getTaskID()+".............task");
				// A listed task is checked before any file, so re-adding a listed task returns 0
				// without touching its files.
				return 0;
			}
		}
		//数据库中没有记录时，删除残留的文件
		TasksManagerModel downloadinfo=DataKeeper.getDataKeeper().getDownLoadInfo(id);
		// With no database record for the id, any file at the path or the path plus .apk is
		// treated as a leftover and deleted, so it cannot block a new download. When a record
		// exists, the files stay and make the result -1.
		if(downloadinfo == null){
			File file = new File(filepath);
			if(file.exists()){
				file.delete();
			}
			File file2 = new File(filepath+".apk");
			if(file2.exists()){
				file2.delete();
			}
		}
		File file = new File(filepath);
		if(!file.exists()){
			File file2 = new File(filepath+".apk");
			if(!file2.exists()){
				state = 1;
			}
		}
		return state;
	}
	
	//删除任务
	public void deleteTask(int taskID)
	{
		DownLoader downLoader=null;
		int taskSize = taskList.size();
		for (int i = 0; i < taskSize; i++) {
			downLoader=taskList.get(i);
			// destroy runs before the task leaves the list, and the break stops the loop from
			// indexing past the list after the removal.
			if (downLoader.getTaskID()==taskID) {
				downLoader.destroy();
				taskList.remove(downLoader);
				break;
			}
		}
	}
	
	public List<Integer> getAllTaskID(){
		List<Integer> taskIDlist=new ArrayList<Integer>();
		DownLoader downLoader=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			taskIDlist.add(downLoader.getTaskID());
		}
		return taskIDlist;
	}
	/**
	 * 获取所有下载服务
	 * @return
	 */
	public List<TasksManagerModel> getAllTask()
	{
		List<TasksManagerModel> taskInfolist=new ArrayList<TasksManagerModel>();
		DownLoader downLoader=null;
		TasksManagerModel sqldownloadinfo=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			// Models are collected in list order; tasks already removed by the success listener
			// are not included.
			sqldownloadinfo=downLoader.getSQLDownLoadInfo();
			taskInfolist.add(sqldownloadinfo);
		}
		return taskInfolist;
	}
	
	//开始制定位置的任务
	public void startTask(int taskID)
	{
		DownLoader downLoader=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			if (downLoader.getTaskID()==taskID) {
				downLoader.start();
				break;
			}
		}
	}
	
	//停止指定位置的任务
	public void stopTask(int taskID)
	{
		DownLoader downLoader=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			if (downLoader.getTaskID()==taskID) {
				downLoader.stop();
				break;
			}
		}
		
	}
	//开始所有任务
	public void startAllTask()
	{
		DownLoader downLoader=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			downLoader.start();
		}
		
	}
	
	//停止所有任务
	public void stopAllTask()
	{
		DownLoader downLoader=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			downLoader.stop();
		}
	} 
	
	//设置单个任务的事件监听
	public void  setSingleTaskListener(int taskID ,DownLoadListener listener){
		DownLoader downLoader=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			if (downLoader.getTaskID()==taskID) {
				// Uses the "private" key, which removeDownLoadListener clears; the "public" key is
				// used for the all-task listener.
				downLoader.setDownLoadListener("private", listener);
				break;
			}	
		}
	}
	private DownLoadListener alltasklistener;
	
	//设置所有任务事件监听
	public void  setAllTaskListener(DownLoadListener listener){
		// Stored so that tasks created later by addTask receive the same listener.
		alltasklistener=listener;
		DownLoader downLoader=null;
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			downLoader=taskList.get(i);
			downLoader.setDownLoadListener("public", listener);
		}
		
	}
	
	//移除任务的DownLoadListener
	public void removeDownLoadListener(int taskID){
		DownLoader downLoader = getDownloader(taskID);
		if (downLoader!=null) {
			downLoader.removeDownLoadListener("private");			
		}
	}
	

	/**
	 * 移除全部的下载服务监控
	 */
	public void removeAllDownLoadListener(){
		int listSize = taskList.size();
		for (int i = 0; i < listSize; i++) {
			DownLoader downLoader=taskList.get(i);
			// Only the listeners on current tasks are removed; alltasklistener itself is kept, so
			// tasks added afterwards still get it.
			downLoader.removeDownLoadListener("public");
		} 
	}
	
	public int isTaskdownloading(int taskID)
	{
		DownLoader downLoader = getDownloader(taskID);
		if(downLoader != null){
			return downLoader.isDownLoading();
		}
		// An unknown id, or id 0, reports 0.
		return 0;
	}
	
	private DownLoader getDownloader(int taskID)
	{
		DownLoader downLoader=null;
		for (int i = 0; i < taskList.size(); i++) {
			downLoader=taskList.get(i);
			// An id of 0 never matches, so getTaskInfo(0) returns null and isTaskdownloading(0)
			// returns 0 even if a listed task has id 0.
			if(taskID!=0 && taskID==downLoader.getTaskID())
			{
				return downLoader;
			}
			
		}	
		return null;
	}
	
	public TasksManagerModel getTaskInfo(int taskID)
	{
		DownLoader downLoader = getDownloader(taskID);
		if(downLoader!=null)
		{
			TasksManagerModel sqldownloadinfo=downLoader.getSQLDownLoadInfo();
			if(sqldownloadinfo!=null)
			{
				return sqldownloadinfo;
			}		
		}
		return null;
	}
}

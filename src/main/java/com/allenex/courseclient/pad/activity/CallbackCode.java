/*
 * Distinct integer codes 1 to 10 naming outcomes and actions such as area loading, network error,
 * online login, course fetching and study-log sync.
 */
package com.allenex.courseclient.pad.activity;

public interface CallbackCode {
			
		/** 地区信息加载状态：成功 */
	   	int GetAllAreas = 1;
	   	/** 网络错误 */
	   	int NETWORKERROR = 2;
	   	/** 在线登录 */
	   	int LOGINONLINE = 3;	   	
	   	/** 获取课程 */
	   	int GETCOURSES = 4;	 
	   	/** 执行同步状态 */
	   	int SYNCLOG = 5;	   	
	   	/** 获取课程应答：同步成功 */
	   	int SYNCLOGSUCCESS = 6;
	   	/** 获取课程应答：同步失败 */
	   	int SYNCLOGFAIL = 7;
	   	/** 无数据*/
	   	int COURSESNULL = 8;
	   	/**更新学习记录*/
	   	int UPDATESTUDYLOG = 9;
	   	/**在线模式设备绑定超出上限*/
	   	int LOGINONLINEXCEEDDEVICE = 10;
}

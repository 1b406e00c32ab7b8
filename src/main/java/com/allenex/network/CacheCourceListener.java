package com.allenex.network;

/**
 * 课程缓存加载的回调
 */
public interface CacheCourceListener {

	void onLoadCacheComplete(Object object);

	void onLoadCacheError(Object object);
}

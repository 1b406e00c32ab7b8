package com.allenex.network;

import java.io.IOException;

/**
 * 网络请求的回调, 在请求线程上调用
 */
public interface CallBackListener {

	void onComplete(Object object, String methodName);

	void onIOException(IOException e);

	void onError(Exception e);
}

/*
 * Callback receiving a response string, or a failed file and its exception.
 */
package com.mirino.utils;

public interface ResponseListener {
	public abstract void onSuccess(String response);
	public abstract void onFail(String file, FileDownloadFailedException e);
}

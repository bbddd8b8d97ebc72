/*
 * Unchecked exception for a failed download, optionally wrapping the IOException that caused it.
 */
package com.mirino.utils;

import java.io.IOException;

public class FileDownloadFailedException extends RuntimeException{

	public FileDownloadFailedException() {
		super();
	}

	public FileDownloadFailedException(IOException cause) {
		super(cause);
	}


}

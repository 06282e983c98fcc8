/*
 * Checked exception thrown by VideoDownloader.create for URLs it cannot route.
 */
package com.yixia.vdownloader.downloader;

public class UnknownStreamException extends Exception {

	private static final long serialVersionUID = 6910304461954479568L;

}

/*
 * Checked exception with no fields of its own, which start() declares it may throw.
 */
package com.yixia.vdownloader.downloader;

public class InvalidStreamException extends Exception {

	private static final long serialVersionUID = -7287854603988271545L;

}

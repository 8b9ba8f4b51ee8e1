/*
 * Shared values: the receiver's listening port, the sender's read timeout in milliseconds, and the
 * Bundle keys for the file URI, host, port and size.
 */
package com.fenlerix.wifip2p.file;

public interface Consts {
	public static final String SEND_RESULT_RECEIVER = "TRR";
	public static final int FILE_PORT = 8982; 
	public static final int SOCKET_TIMEOUT = 5000;
	public static final int UPDATE_PROGRESS = 8344;
	public static final String EXTRAS_FILE_PATH = "file_url";
	public static final String EXTRAS_FILE_HOST = "go_host";
	public static final String EXTRAS_FILE_PORT = "go_port";
	public static final String EXTRAS_FILE_SIZE = "file_size";
}

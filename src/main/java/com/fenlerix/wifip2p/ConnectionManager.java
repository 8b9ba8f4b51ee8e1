package com.fenlerix.wifip2p;

import java.nio.channels.SocketChannel;

public class ConnectionManager {
	public ConnectionManager(ConnectionService service) {}
	public int startServerSelector() { return -1; }
	public int startClientSelector(String host) { return -1; }
	public void onNewClient(SocketChannel schannel) {}
	public void onConnectComplete(SocketChannel schannel) {}
	public void onBrokenConn(SocketChannel schannel) {}
	public void onSelectorError() {}
	public int pushOutData(String jsonstring) { return 0; }
	public void onDataIn(SocketChannel schannel, String msg) {}
	public String[] getAllClientIP() { return null; }
	public void closeClient() {}
}

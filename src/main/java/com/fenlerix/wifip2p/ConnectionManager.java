package com.fenlerix.wifip2p;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenlerix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The socket link over Wi-Fi Direct on Constants.WFD_PORT: the group owner serves, its clients
 * connect to it. One selector thread accepts, connects and reads, and posts each event to
 * ConnectionService's handler; the handler's thread keeps the connected channels through the on*
 * methods. A message goes on the wire as its UTF-8 text ended by '\n' (JSON text holds no raw
 * newline), so each arrives whole as one MSG_PULLIN_DATA.
 */
public class ConnectionManager {

	private static final String TAG = ConnectionManager.class.getName();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte DELIM = '\n';

	ConnectionService mService;

	private Selector mSelector = null;
	private volatile ServerSocketChannel mServerChannel = null;	// on the group owner
	private SocketChannel mClientChannel = null;		// on a client: the channel to the owner
	// connected peers: the owner's clients, or the owner on a client
	private final List<SocketChannel> mChannels = new CopyOnWriteArrayList<SocketChannel>();
	// channels and their interest ops, registered by mSelector's thread itself
	private ConcurrentLinkedQueue<Object[]> mPending = null;
	private final Object mWriteLock = new Object();

	public ConnectionManager(ConnectionService service) {
		mService = service;
	}

	/**
	 * Opens the server on the group owner. A call while it is open changes nothing.
	 * @return 0 when the server listens, -1 when it could not be opened
	 */
	public synchronized int startServerSelector() {
		if (mServerChannel != null && mServerChannel.isOpen()) {
			Utils.Logs.d(TAG, "startServerSelector : server already open");
			return 0;
		}
		ServerSocketChannel server = null;
		try {
			server = ServerSocketChannel.open();
			server.configureBlocking(false);
			server.socket().setReuseAddress(true);
			server.socket().bind(new InetSocketAddress(Constants.WFD_PORT));
			register(server, SelectionKey.OP_ACCEPT);
			mServerChannel = server;
			Utils.Logs.d(TAG, "startServerSelector : listening on " + Constants.WFD_PORT);
			return 0;
		} catch (IOException e) {
			Utils.Logs.e(TAG, "startServerSelector : " + e);
			close(server);
			return -1;
		}
	}

	/**
	 * Connects to the group owner; the connection completes on the selector thread
	 * (MSG_FINISH_CONNECT). A call while connected or connecting changes nothing.
	 * @return 0 when the connection is under way, -1 when it could not be started
	 */
	public synchronized int startClientSelector(String host) {
		if (mClientChannel != null && mClientChannel.isOpen()) {
			Utils.Logs.d(TAG, "startClientSelector : already connected to the owner");
			return 0;
		}
		try {
			SocketChannel sc = SocketChannel.open();
			sc.configureBlocking(false);
			mClientChannel = sc;
			if (sc.connect(new InetSocketAddress(host, Constants.WFD_PORT))) {
				register(sc, SelectionKey.OP_READ);
				post(Constants.MSG_FINISH_CONNECT, sc, null);
			} else {
				register(sc, SelectionKey.OP_CONNECT);
			}
			Utils.Logs.d(TAG, "startClientSelector : connecting to " + host);
			return 0;
		} catch (IOException e) {
			Utils.Logs.e(TAG, "startClientSelector : " + e);
			close(mClientChannel);
			mClientChannel = null;
			return -1;
		}
	}

	public void onNewClient(SocketChannel schannel) {
		Utils.Logs.d(TAG, "onNewClient : " + schannel.socket().getInetAddress());
		mChannels.add(schannel);
	}

	public void onConnectComplete(SocketChannel schannel) {
		Utils.Logs.d(TAG, "onConnectComplete : connected to " + schannel.socket().getInetAddress());
		mChannels.add(schannel);
	}

	public synchronized void onBrokenConn(SocketChannel schannel) {
		Utils.Logs.d(TAG, "onBrokenConn : peer dropped");
		mChannels.remove(schannel);
		close(schannel);
		if (schannel == mClientChannel) {
			mClientChannel = null;
		}
	}

	public void onSelectorError() {
		Utils.Logs.e(TAG, "onSelectorError : link closed");
		closeClient();
	}

	/**
	 * Sends one message to every connected peer.
	 * @return the bytes sent
	 */
	public int pushOutData(String jsonstring) {
		int sent = 0;
		for (SocketChannel sc : mChannels) {
			sent += send(sc, jsonstring);
		}
		return sent;
	}

	/**
	 * On the group owner, a chat message from one client goes on to the other clients.
	 */
	public void onDataIn(SocketChannel schannel, String msg) {
		if (mServerChannel == null) return;
		for (SocketChannel sc : mChannels) {
			if (sc != schannel) send(sc, msg);
		}
	}

	/**
	 * @return the connected clients' addresses on the group owner, or null when there is none
	 */
	public String[] getAllClientIP() {
		if (mServerChannel == null) return null;
		List<String> ips = new ArrayList<String>();
		for (SocketChannel sc : mChannels) {
			if (sc.socket().getInetAddress() != null) {
				ips.add(sc.socket().getInetAddress().getHostAddress());
			}
		}
		return ips.isEmpty() ? null : ips.toArray(new String[ips.size()]);
	}

	/**
	 * Closes the whole link: the peers, the server and the selector thread.
	 */
	public synchronized void closeClient() {
		Utils.Logs.d(TAG, "closeClient : closing the link");
		for (SocketChannel sc : mChannels) {
			close(sc);
		}
		mChannels.clear();
		close(mClientChannel);
		mClientChannel = null;
		close(mServerChannel);
		mServerChannel = null;
		if (mSelector != null) {
			try {
				mSelector.close();	// ends the selector thread
			} catch (IOException e) {}
			mSelector = null;
		}
	}

	// ///////////////////////////////////////////////////////////////////

	private int send(SocketChannel sc, String msg) {
		byte[] data = msg.getBytes(UTF8);
		ByteBuffer buf = ByteBuffer.allocate(data.length + 1);
		buf.put(data).put(DELIM).flip();
		// one message at a time, so two senders never interleave their bytes
		synchronized (mWriteLock) {
			try {
				while (buf.hasRemaining()) {
					if (sc.write(buf) == 0) Thread.sleep(1);
				}
			} catch (IOException e) {
				Utils.Logs.e(TAG, "send : " + e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return buf.position();
	}

	/**
	 * Hands the channel to the selector thread, starting the thread if there is none.
	 */
	private void register(SelectableChannel channel, int ops) throws IOException {
		if (mSelector == null) {
			// each selector has its own queue: a closing thread never takes the next one's channels
			final Selector selector = Selector.open();
			final ConcurrentLinkedQueue<Object[]> pending = new ConcurrentLinkedQueue<Object[]>();
			mSelector = selector;
			mPending = pending;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					select(selector, pending);
				}
			}, "ConnectionSelector");
			thread.setDaemon(true);
			thread.start();
		}
		mPending.add(new Object[] { channel, ops });
		mSelector.wakeup();
	}

	private void select(Selector selector, ConcurrentLinkedQueue<Object[]> pending) {
		ByteBuffer readBuf = ByteBuffer.allocate(8192);
		try {
			while (selector.isOpen()) {
				Object[] p;
				// under the selector's lock, so a close from another thread never meets a half-made key
				synchronized (selector) {
					while ((p = pending.poll()) != null) {
						SelectableChannel ch = (SelectableChannel) p[0];
						if (ch.isOpen()) ch.register(selector, (Integer) p[1], new ByteArrayOutputStream());
					}
				}
				selector.select();
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					it.remove();
					if (!key.isValid()) continue;
					if (key.isAcceptable()) {
						SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();
						if (sc == null) continue;
						sc.configureBlocking(false);
						pending.add(new Object[] { sc, SelectionKey.OP_READ });
						post(Constants.MSG_NEW_CLIENT, sc, null);
					} else if (key.isConnectable()) {
						SocketChannel sc = (SocketChannel) key.channel();
						try {
							sc.finishConnect();
						} catch (IOException e) {
							Utils.Logs.e(TAG, "select : connect failed : " + e);
							key.cancel();
							post(Constants.MSG_BROKEN_CONN, sc, null);
							continue;
						}
						key.interestOps(SelectionKey.OP_READ);
						post(Constants.MSG_FINISH_CONNECT, sc, null);
					} else if (key.isReadable()) {
						read(key, readBuf);
					}
				}
			}
		} catch (Exception e) {
			// a closed selector ends the thread quietly; anything else is an error of the link
			if (selector.isOpen()) {
				Utils.Logs.e(TAG, "select : " + e);
				post(Constants.MSG_SELECT_ERROR, null, null);
			}
		}
		Utils.Logs.d(TAG, "select : selector thread ends");
	}

	/**
	 * Reads what the peer sent; every complete message goes to the service, a partial one waits
	 * in the key's buffer for the rest.
	 */
	private void read(SelectionKey key, ByteBuffer readBuf) {
		SocketChannel sc = (SocketChannel) key.channel();
		ByteArrayOutputStream partial = (ByteArrayOutputStream) key.attachment();
		int n;
		readBuf.clear();
		try {
			n = sc.read(readBuf);
		} catch (IOException e) {
			n = -1;
		}
		if (n < 0) {
			key.cancel();
			post(Constants.MSG_BROKEN_CONN, sc, null);
			return;
		}
		for (int i = 0; i < n; i++) {
			byte b = readBuf.get(i);
			if (b == DELIM) {
				post(Constants.MSG_PULLIN_DATA, sc, new String(partial.toByteArray(), UTF8));
				partial.reset();
			} else {
				partial.write(b);
			}
		}
	}

	private void post(int what, SocketChannel sc, String data) {
		Handler handler = mService.getHandler();
		Message msg = handler.obtainMessage(what, sc);
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putString("DATA", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	private static void close(Channel channel) {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {}
		}
	}
}

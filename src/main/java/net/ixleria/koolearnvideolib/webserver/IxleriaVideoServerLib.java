package net.ixleria.koolearnvideolib.webserver;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 离线播放用的本地 HTTP 服务（localhost:7766）。URL 的路径就是缓存文件的绝对路径，
 * 只提供 .m3u8、.ts 和 key_.bin。端口在进程内共用：每个实例 start 时登记一次，
 * 最后一个 closeVideoServer 时才关闭监听。
 */
public class IxleriaVideoServerLib {

	private static final String TAG = "IxleriaVideoServerLib";
	private static final int PORT = 7766;
	/** 监听就绪后发给 handler 的消息（播放页的 PLAYVIDEO_OFFLINE）。 */
	public static final int MSG_SERVER_READY = 5;

	private static ServerSocket sServerSocket = null;
	/**
	 * Changed only under the class lock: open is static synchronized, and closeVideoServer locks
	 * the class.
	 */
	private static int sUsers = 0;

	private final Handler mHandler;
	/**
	 * Per instance; guards start and closeVideoServer so each instance adds and removes exactly
	 * one user.
	 */
	private boolean isRun = false;

	public IxleriaVideoServerLib(Context context, Handler handler) {
		mHandler = handler;
	}

	public boolean isRunState() {
		return isRun;
	}

	/** 开始监听（连接在后台线程处理），就绪后发消息 5。 */
	public synchronized void start() {
		if (isRun) {
			return;
		}
		try {
			open();
			isRun = true;
			// Sent only after the bind succeeded; on failure nothing is sent and isRun stays
			// false.
			mHandler.sendEmptyMessage(MSG_SERVER_READY);
		} catch (IOException e) {
			Log.e(TAG, "listen on " + PORT + " failed", e);
		}
	}

	public synchronized void closeVideoServer() {
		if (!isRun) {
			return;
		}
		isRun = false;
		synchronized (IxleriaVideoServerLib.class) {
			if (--sUsers == 0) {
				try {
					sServerSocket.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
				sServerSocket = null;
			}
		}
	}

	private static synchronized void open() throws IOException {
		if (sServerSocket == null) {
			final ServerSocket server = new ServerSocket();
			// Lets a restart bind the port again while an earlier socket is still in TIME_WAIT.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
			sServerSocket = server;
			new Thread(new Runnable() {
				@Override
				public void run() {
					accept(server);
				}
			}, TAG + "-accept").start();
		}
		sUsers++;
	}

	private static void accept(ServerSocket server) {
		// Closing the socket makes a blocked accept throw, and this check then ends the loop.
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				if (server.isClosed()) {
					// 关闭时正阻塞在 accept 里的监听还可能接下一个连接
					socket.close();
					break;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, TAG + "-conn").start();
			} catch (IOException e) {
				// 监听已关闭
			}
		}
	}

	private static void serve(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			if (line == null) {
				return;
			}
			String[] request = line.split(" ");
			// Headers are read up to the blank line and dropped; only the method and the target of
			// the request line are used.
			while ((line = reader.readLine()) != null && line.length() > 0) {
				// 请求头不需要
			}
			File file = request.length > 1 ? getFile(request[1]) : null;
			OutputStream out = socket.getOutputStream();
			if (file == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
			} else {
				// Connection: close with the exact file length tells the client where the body
				// ends, since the socket is closed after one response.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + getContentType(file.getName())
						+ "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
				// HEAD gets the same headers without a body; any other method gets the file.
				if (!"HEAD".equals(request[0])) {
					InputStream in = new FileInputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						in.close();
					}
				}
			}
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "serve failed", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * 请求路径（去掉查询串、URL 解码）对应的文件；不是所服务的文件种类或文件不存在时为 null。
	 */
	static File getFile(String requestPath) {
		// Example: /sdcard/c/201111/201111.m3u8?v=2 becomes /sdcard/c/201111/201111.m3u8, and %20
		// in the target decodes to a space.
		String path = Uri.decode(requestPath.split("\\?")[0]);
		// The key must be a file named exactly key_.bin, because the slash is part of the test.
		if (!path.endsWith(".m3u8") && !path.endsWith(".ts") && !path.endsWith("/key_.bin")) {
			return null;
		}
		File file = new File(path);
		return file.isFile() ? file : null;
	}

	private static String getContentType(String name) {
		if (name.endsWith(".m3u8")) {
			return "application/vnd.apple.mpegurl";
		}
		return name.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
	}
}

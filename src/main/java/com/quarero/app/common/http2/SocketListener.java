/*
 * A background thread keeps a TCP connection to port 3333 on the device IP, reads text lines and
 * passes each command id it finds to the CommandListener. Whenever a connect fails or the stream
 * ends, it waits 2 s and connects again, until stopListening clears running.
 */
package com.quarero.app.common.http2;

import android.util.Log;

import com.quarero.app.common.storage.DeviceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketListener extends Thread {
	
	public interface CommandListener {
		 void onCommand(int cmdId);
	}
	
	private CommandListener listener;
	/**
	 * A Thread can be started only once, so startListening throws IllegalThreadStateException on a
	 * second call to the same object.
	 */
	private boolean running = true;
	private Socket socket;
	public SocketListener(CommandListener listener) {
		super();
		this.listener = listener;
	}
	
	// A "<Cmd>3020</Cmd>" line announces that the next line carries the command id.
	private void readCommands(InputStream inputStream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		boolean isFound = false;
		while (running) {
			String line = in.readLine();
			if (line == null)
				break;
			Log.d("SocketListener.java", "line:" +line);
			line = line.trim();
			if (line.equals("<Cmd>3020</Cmd>")) {
				isFound = true;
			} else {
				if (isFound) {
					try {
						// Drops the first 8 and the last 9 characters, so a line such as
						// "<Status>6</Status>" yields "6" and onCommand(6); shorter lines throw
						// and are only logged.
						String cmdId = line.substring(8, line.length() - 9);
						Log.d("SocketListener.java", "Find CMD:" + cmdId);
						listener.onCommand(Integer.parseInt(cmdId));
					} catch (Exception e) {
                        e.printStackTrace();
						Log.d("SocketListener.java", "onNotify error:" + e.getMessage());
					}
					// Only the single line right after the marker is examined, whether or not it
					// parsed.
					isFound = false;
				}
			}
		}
	}

	public void startListening()
	{
		Log.d("SocketListener.java", "startListener...");
		running = true;
		this.start();
	}
	
	public void stopListening() {
		Log.d("SocketListener.java", "stopListener...");
		running = false;
		if (socket != null) {
			try {
				// Shutting down and closing the socket unblocks readLine in the reader thread,
				// which then sees running false and leaves its loop.
				socket.shutdownInput();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.shutdownOutput();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
	
	@Override
	public void run() {

		while (running) {
			InputStream inputStream = null;
			try {
				Log.d("SocketListener.java", "socket connecting...");
				socket = new Socket();
				// The connect attempt gives up after 5 s and falls through to the retry delay.
				socket.connect(new InetSocketAddress(DeviceManager.getInstance().getDeviceIp(), 3333), 5000);
				Log.d("SocketListener.java", "socket connected...");
				inputStream = socket.getInputStream();
				readCommands(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			try {
				// The delay also runs after stopListening, so the thread can take up to 2 s to
				// finish.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

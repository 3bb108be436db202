/*
 * Holds a TCP connection to port 9999 on the device and reads newline-separated text from it. The
 * lines are grouped into JSON notifications, and two event codes are mapped to status codes for a
 * SocketCommandListener. While running, the thread reconnects 2 seconds after each drop or failed
 * connect. sendHeartBeat writes a fixed JSON command on the current connection from the caller's
 * thread. A Thread can be started only once, so an instance cannot listen again after
 * stopListening.
 */
package com.quarero.app.common.device.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarero.app.common.devices.qz.device.beans.DeviceNotifyResponse;
import com.quarero.app.common.storage.DeviceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketListener extends Thread {
    private SocketCommandListener listener;
    /**
     * Set by the listener thread for each connection and null between connections. While it is
     * null, sendHeartBeat sends nothing.
     */
    private OutputStream output;
    private boolean running = true;
    /**
     * Replaced on every connect attempt, and read by stopListening from another thread.
     */
    private Socket socket;
    private Gson gson = new GsonBuilder().create();

    public SocketListener(SocketCommandListener listener) {
        this.listener = listener;
    }

    /**
     * Event 5001 gives 2 on status 0 and 1 otherwise. Event 5002 gives -112 on status 0 and -111
     * otherwise. Other events are ignored. Text that fails to parse is logged and dropped, so one
     * bad message does not end the connection.
     */
    private void handleMessage(String message) {
        Log.d("SocketListener.java", "JsonMsg:" + message);
        try {
            DeviceNotifyResponse response = gson.fromJson(message, DeviceNotifyResponse.class);
            if (response != null) {
                Log.d("SocketListener.java", "Find Notify:" + response);
                switch (response.event) {
                case 5001:
                    if (response.status == 0) {
                        listener.onCommand(2);
                    } else {
                        listener.onCommand(1);
                    }
                    break;
                case 5002:
                    if (response.status == 0) {
                        listener.onCommand(-112);
                    } else {
                        listener.onCommand(-111);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collects lines from "{" up to "}" into one JSON message
    private void readMessages(InputStream input) throws IOException {
        // Created per connection and uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder jsonBuilder = null;
        while (running) {
            // Blocks until a full line arrives. A null return means the device closed the stream
            // or stopListening shut the input, and run then starts over.
            String inputStr = reader.readLine();
            if (inputStr == null) {
                return;
            }
            Log.d("SocketListener.java", "Notify line:" + inputStr);
            inputStr = inputStr.trim();
            // A line containing "{" starts a new message and drops any unfinished one. A line
            // holding both braces is a whole message. Lines are trimmed and joined without
            // newlines. A "}" line with no message open is skipped.
            if (inputStr.contains("{")) {
                jsonBuilder = new StringBuilder();
            }
            if (jsonBuilder != null) {
                jsonBuilder.append(inputStr);
            }
            // For example, the lines "{", "\"event\":5001,", "\"status\":0" and "}" join into
            // {"event":5001,"status":0}, which sends onCommand(2).
            if (inputStr.contains("}") && jsonBuilder != null) {
                String jsonMsg = jsonBuilder.toString();
                handleMessage(jsonMsg);
                jsonBuilder = null;
            }
        }
    }

    public void sendHeartBeat() {
        // Sent without a trailing newline, as raw bytes in the default charset.
        byte[] cmd = "{\"cmd_id\":\"4016\"}".getBytes();
        if (running && (output != null)) {
            try {
                // Write errors are only logged. The read loop notices a dead connection on its
                // own.
                output.write(cmd);
                output.flush();
                Log.d("SocketListener.java", "SendHeartBeat Done");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startListening() {
        Log.d("SocketListener.java", "startListener...");
        // The flag is set before start so that run's loop is entered.
        running = true;
        start();
    }

    public void stopListening() {
        Log.d("SocketListener.java", "stopListener...");
        // The flag is cleared first so that, once the blocked read returns, run does not
        // reconnect.
        running = false;
        if (socket != null) {
            try {
                // Shutting the input makes a blocked readLine return or throw. Without this, the
                // thread stays stuck in the read.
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

    public void run() {
        // Each pass connects with a 5 second timeout, reads until the stream ends or fails, closes
        // the streams, waits 2 seconds, and then repeats while running is set.
        while (running) {
            InputStream input = null;
            try {
                Log.d("SocketListener.java", "socket connecting...");
                socket = new Socket();
                // The device IP is read again on every attempt, so a changed IP is used on the
                // next reconnect.
                socket.connect(new InetSocketAddress(DeviceManager.getInstance().getDeviceIp(), 9999), 5000);
                Log.d("SocketListener.java", "socket connected...");
                output = socket.getOutputStream();
                input = socket.getInputStream();
                readMessages(input);
            } catch (IOException e) {
                // Connect failures and read errors land here. The loop then retries after the
                // pause.
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        // Closing a socket stream also closes the socket itself.
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    input = null;
                }
            }
            try {
                // Also runs after stopListening, so the thread can take up to 2 seconds more to
                // end.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static interface SocketCommandListener {
        void onCommand(int statusCode);
    }
}

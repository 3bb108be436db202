/*
 * Runs a TCP server on port 9002 that receives event messages pushed by the device and updates
 * DeviceKit state from them. The listener thread accepts connections in a loop and hands each one
 * to its own ClientReader thread. That thread reads the message to end of stream and then reacts
 * to the storage markers in it. stopListening ends the loop by clearing listening and closing the
 * server socket, which unblocks a pending accept.
 */
package com.quarero.app.common.api;

import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.device.DeviceKit;
import com.quarero.mkd.R;

import app.helper.DrNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class SocketListener extends Thread {

    private ServerSocket serverSocket;
    /**
     * Holds only the most recently accepted connection; stopListening closes this one, while each
     * ClientReader closes its own socket.
     */
    private Socket clientSocket;
    private boolean listening = true;

    /**
     * A Thread can be started only once, so a second startListening call on the same instance
     * throws IllegalThreadStateException.
     */
    public void startListening() {
        Log.d("SocketListener.java", "startListener...");
        listening = true;
        start();
    }

    public void stopListening() {
        Log.d("SocketListener.java", "stopListener...");
        listening = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
        if (clientSocket != null) {
            try {
                clientSocket.shutdownInput();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                clientSocket.shutdownOutput();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                clientSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            clientSocket = null;
        }
    }


    @Override
    public void run() {
        try {
            ServerSocket server = new ServerSocket(9002);
            serverSocket = server;
            server.setReuseAddress(true);
            while (listening) {
                try {
                    Log.d("SocketListener.java", "serverSocket accepting...");
                    // accept blocks until a device connects; closing the server socket makes it
                    // throw, after which listening is checked again.
                    clientSocket = serverSocket.accept();
                    // A reader that waits more than 3 s for data gets a SocketTimeoutException,
                    // which ends that reader and discards any partial message.
                    clientSocket.setSoTimeout(3000);
                    new ClientReader(clientSocket).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // stopListening may have run before the socket was stored, so it is closed here too.
            server.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // reads one event message from a connected device until the peer closes the stream
    private static class ClientReader extends Thread {
        private Socket socket;

        public ClientReader(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // The whole message is collected in this buffer before it is inspected. It starts at
            // 512 bytes and doubles whenever it fills.
            byte[] byteValue = new byte[512];
            try {
                InputStream istream = socket.getInputStream();
                int pos = 0;
                while (true) {

                    // read returns -1 at end of stream, which ends the loop; the length limit
                    // keeps pos at most byteValue.length.
                    int amount = istream.read(byteValue, pos, byteValue.length - pos);

                    if (amount < 0) {
                        break;
                    } else {
                        pos = pos + amount;
                    }
                    // Example: reads of 300 and 212 bytes bring pos to 512, so the buffer grows to
                    // 1024 and the next read may take up to 512 more.
                    if (pos == byteValue.length) {
                        byteValue = Arrays.copyOf(byteValue, byteValue.length * 2);
                    }
                }
                if (pos > 0) {
                    // Decoded with the platform default charset.
                    String recString = new String(byteValue, 0, pos);
                    Log.d("SocketListener.java", "Receive = " + recString);
                    // The unplug marker is checked first, so a message that contains both markers
                    // counts as unplugged.
                    if (recString.contains("STORAGEMNG_DEV_UNPLUGED")) {
                        DeviceKit.sdStatus = "0";
                        DeviceKit.recordingFlag = 0;
                        DrNotifier.broadcastNotify(true, Utils.getApp().getString(R.string.memory_card_unplugged));
                    } else if (recString.contains("STATEMNG_SD_AVAILABLE")) {
                        DeviceKit.sdStatus = "1";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Runs on every exit path, including a read timeout.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

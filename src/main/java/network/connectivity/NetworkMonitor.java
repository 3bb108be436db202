/*
 * Tracks whether the device is on Wi-Fi, mobile data or neither, and tells registered listeners
 * when that changes. A single shared instance is set up by init or create, which register a
 * connectivity broadcast receiver on the application context; getInstance returns null until then.
 * The receiver recomputes the type through getNetworkType, compares it with the cached networkType
 * and calls notifyListeners only on a change, while addListener hands each new listener the cached
 * type at once.
 */
package network.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络状态监视。
 * */
public class NetworkMonitor {

    private static NetworkMonitor instance;

    public interface ConnectivityListener {
        /**
         * 网络状态切换。
         * @param type
         *          ConnectivityManager.TYPE_WIFI        wifi状态
         *          ConnectivityManager.TYPE_MOBILE      移动网络状态
         *          -1                                  无网络状态
         * */
        void onNetworkChanged(int type);
    }

    private List<ConnectivityListener> listeners;
    private ConnectivityManager connectivityManager;
    /**
     * Starts at -1, but the constructor overwrites it with the live value, so the first broadcast
     * notifies only on a real change.
     */
    private int networkType = -1;

    /**
     * Creates the monitor only on the first call; later calls keep the existing one, unlike
     * create.
     */
    public static void init(Context context){
        if(instance == null){
            create(context);
        }
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * Always builds a new monitor and replaces the current one, even if one already exists; the
     * replaced one's receiver is unregistered.
     */
    public static void create(Context context){
        if (instance != null) {
            context.getApplicationContext().unregisterReceiver(instance.receiver);
        }
        instance = new NetworkMonitor(context);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int type = getNetworkType();
                // Broadcasts that leave the type unchanged notify no one.
                if (networkType != type) {
                    networkType = type;
                    NetworkMonitor.this.notifyListeners(NetworkMonitor.this.networkType);
                }
            }
        }
    };


    private NetworkMonitor(Context context) {
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkType = getNetworkType();
        listeners = new ArrayList<>();
        // The receiver field initializer has already run by this point, so the receiver registered
        // here is not null.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    private synchronized void notifyListeners(int type) {
        //防止循环调用
        List<ConnectivityListener> preCalled = new ArrayList<>();
        int size = listeners.size();
        ConnectivityListener listener;
        // After each callback the scan restarts from index 0 and skips listeners already in
        // preCalled, so listeners added or removed inside a callback are seen and none is called
        // twice; with A and B, A is called, the scan restarts, A is skipped, then B is called.
        for(int i = 0; i < size; i++) {
            listener = listeners.get(i);
            if (!preCalled.contains(listener)) {
                preCalled.add(listener);
                listener.onNetworkChanged(type);
                // 回调中列表可能被修改，从头重新遍历
                i = -1;
                size = listeners.size();
            }
        }
    }


    public synchronized void addListener(ConnectivityListener l){
        if (!listeners.contains(l) && l != null) {
            listeners.add(l);
            // A new listener receives the cached type immediately, without waiting for a change.
            l.onNetworkChanged(networkType);
        }
    }


    public synchronized void removeListener(ConnectivityListener l) {
        listeners.remove(l);
    }


    public int getNetworkType(){
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info != null){
            NetworkInfo.State state = info.getState();
            // Any other state or network type, and no active network, fall through to -1.
            if(state == NetworkInfo.State.CONNECTED && info.getType() == ConnectivityManager.TYPE_WIFI){
                return ConnectivityManager.TYPE_WIFI;
            }
            if(state == NetworkInfo.State.CONNECTED && info.getType() == ConnectivityManager.TYPE_MOBILE){
                return ConnectivityManager.TYPE_MOBILE;
            }
        }
        return -1;
    }

}

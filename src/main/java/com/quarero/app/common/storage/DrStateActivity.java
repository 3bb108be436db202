/*
 * Activity base that finishes itself when a connection-state broadcast arrives while the device
 * back end reports disconnected or connecting, calling onExit first. The local receiver is
 * registered in onCreate and removed in onDestroy. Subclasses get one shared click handler through
 * setOnClickListeners.
 */
package com.quarero.app.common.storage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressLint("Registered")
public class DrStateActivity extends BaseActivity implements View.OnClickListener {
    private BroadcastReceiver stateReceiver;

    protected void onExit(){

    }

    @Override
    public void onClick(View v) {

    }

    public void setOnClickListeners(View... views){
        for(View view : views){
            // Null views are skipped, so optional views can be passed without checks.
            if(view != null){
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerStateReceiver();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, so no state broadcast reaches an
        // activity that is being torn down.
        unregisterStateReceiver();
        super.onDestroy();
    }

    private void unregisterStateReceiver() {
        if(stateReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    private void registerStateReceiver(){
        // Prevents registering a second receiver on the same activity.
        if(stateReceiver != null){
            return;
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The decision uses DeviceManager's current back end and not the intent's extra.
                // With the default editor, both checks are false and the activity never finishes.
                if(DeviceManager.getInstance().isDisconnectedState() || DeviceManager.getInstance().isConnecting()){
                    onExit();
                    DrStateActivity.this.finish();
                }
            }
        };

        IntentFilter filter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);
    }
}

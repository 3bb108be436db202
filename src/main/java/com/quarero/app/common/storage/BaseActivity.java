/*
 * Base activity that applies a stored status-bar color each time a layout is set. It also shows or
 * hides a single loading dialog from any thread, creating the dialog on first use and reusing it
 * afterwards.
 */
package com.quarero.app.common.storage;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import d.b.a.dialog.LoadingDialog;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Starts as white. It changes only through setContentViewWithStatusColor, and the new value
     * stays in effect for every later setContentView call.
     */
    private int statusBarColor = Color.WHITE;

    private LoadingDialog dialog;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getWindow().setStatusBarColor(statusBarColor);
    }

    public void setContentViewWithStatusColor(int layoutResID, int colorRes){
        // colorRes is handed directly to setStatusBarColor, so it must already be a color value
        // rather than a resource to resolve.
        this.statusBarColor = colorRes;
        setContentView(layoutResID);
    }

    protected void showProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the activity is finishing. The dialog is built once and
                // kept, so later calls reuse the same instance.
                if(BaseActivity.this.isFinishing()){
                    return;
                }
                if(dialog == null){
                    dialog = new LoadingDialog(BaseActivity.this, null);
                }
                dialog.show();
            }
        });
    }

    protected void hideProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same finishing check applies here. If the activity finishes while the dialog
                // is visible, hideProgress leaves it showing.
                if(BaseActivity.this.isFinishing()){
                    return;
                }
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
    }
}

/*
 * Shows device storage totals, the app's cache size and the chosen size-limit label, and lets the
 * user pick a new limit. onResume and each accepted selection call refreshStorageInfo. That method
 * reads the sizes on a new background thread and posts the texts to a Handler created in onCreate,
 * which updates the views on the main thread. A failed size read shows "0KB" for that value
 * instead of stopping the refresh.
 */
package com.quarero.app.common.storage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.quarero.mkd.R;

import app.helper.StorageUtil;
import app.helper.ToastUtil;
import d.b.a.dialog.RadioGroupDialog;

import java.io.File;
import java.util.List;

// 存储管理
public class StorageActivity extends BaseActivity {
    /**
     * Created in onCreate with the main thread's looper, so work posted to it can touch views.
     */
    private Handler handler;
    private TextView totalText;
    private TextView freeText;
    private TextView drText;
    private TextView notifyText;

    /**
     * Each refresh starts a fresh thread, and the total/free read and the cache read fail
     * independently, so one failure still lets the other value appear.
     */
    private void refreshStorageInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String totalSizeText = "0KB";
                String freeSizeText = "0KB";
                try {
                    // Total and free space are measured on the root of external storage.
                    File externalPath = Environment.getExternalStorageDirectory();
                    totalSizeText = StorageUtil.formatSize(externalPath.getTotalSpace());
                    freeSizeText = StorageUtil.formatSize(externalPath.getFreeSpace());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String cacheText = "0KB";
                try {
                    cacheText = StorageUtil.getCacheSizeText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Final copies are needed so the posted Runnable can capture the values computed
                // in this thread.
                final String total = totalSizeText;
                final String free = freeSizeText;
                final String cache = cacheText;
                final String limit =  StorageUtil.getSizeLimitLabel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        totalText.setText(total);
                        freeText.setText(free);
                        drText.setText(cache);
                        notifyText.setText(limit);
                    }
                });
            }
        }).start();
    }

    /**
     * Inner, non-static callback type, so instances belong to an activity instance. It hands the
     * caller the dialog so the callback can dismiss it.
     */
    public abstract class OptionCallback {
        public abstract void onOptionSelected(DialogInterface dialog, int which);
    }

    public void showOptionDialog(String title, List<String> options, int selected, final OptionCallback callback) {
        // The checked id from the RadioGroup is passed through unchanged as "which"; the trailing
        // 0 is passed as given.
        final RadioGroupDialog dialog = new RadioGroupDialog(this, title, options, selected, 0);
        dialog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                callback.onOptionSelected(dialog, checkedId);
            }
        });
        dialog.show();
    }

    //=== UI ===
    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickConfig(View view) {
        showOptionDialog(getString(R.string.storage_notify), StorageUtil.sizeOptions, StorageUtil.getSizeLimitIndex(),
                new OptionCallback() {
                    @Override
                    public void onOptionSelected(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // -1 is what RadioGroup reports when the check is cleared, and it is
                        // rejected with a toast. Any other value is stored as the limit index and
                        // the screen is refreshed to show the new label.
                        if (which != -1) {
                            StorageUtil.setSizeLimitIndex(which);
                            refreshStorageInfo();
                        } else {
                            ToastUtil.showToast(Utils.getApp().getString(R.string.invalid_setting));
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so back from this screen always closes it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        handler = new Handler();
        totalText = findViewById(R.id.storage_total_tx);
        freeText = findViewById(R.id.storage_free_tx);
        drText = findViewById(R.id.storage_dr_tx);
        notifyText = findViewById(R.id.storage_notify_tx);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, since storage may have changed while it was
        // hidden.
        refreshStorageInfo();
    }
}

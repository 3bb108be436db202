/*
 * Static hub for the dashcam connection. It holds the current device back end registered through
 * setListener, two in-memory text logs and a few preference-backed flags. getInstance returns the
 * registered back end or, when none is set, a new do-nothing editor on every call. notifyState
 * records the connected code and broadcasts the state locally, and parseState turns that broadcast
 * back into an enum. saveWifiInfo stores per-device Wi-Fi credentials and broadcasts a change only
 * when they differ from what is saved.
 */
package com.quarero.app.common.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import app.helper.AppHolder;
import app.helper.DeviceUtil;
import app.helper.SharedPrefs;
import app.helper.ToastUtil;
import app.helper.WifiUtils;

public class DeviceManager {

	/**
	 * The registered back end. It is null until setListener is called, and reads and writes of it
	 * are synchronized.
	 */
	private static DeviceSettingsEditor listener;
	public static boolean testInfoOpen = false;
	/**
	 * Picks the older 192.168.1.x address for the Sigmastar family in ConnectingActivity.
	 */
	public static boolean legacyIpRange = false;
	/**
	 * Both logs grow until clearLogs or logSystemInfo empties them. Each append is synchronized by
	 * StringBuffer itself.
	 */
	public static StringBuffer infoLog = new StringBuffer();
	public static StringBuffer sendLog = new StringBuffer();

	public static void toggleTestInfo(){
		testInfoOpen = !testInfoOpen;
		// The toast text reflects the flag's new value.
		ToastUtil.postToastCancelingPrevious(testInfoOpen ? Utils.getApp().getString(R.string.open_test_information) : Utils.getApp().getString(R.string.close_test_information));
	}

	public enum ConnectionState {
		IDLE, CONNECTING, CONNECTED, CONNECT_FAILED, DISCONNECTING, DISCONNECTED, REJECTED_BY_TIMA;

		public static ConnectionState fromName(String name){
			// Enum.valueOf throws for a null or unknown name; parseState catches both cases and
			// returns null.
			return Enum.valueOf(ConnectionState.class, name);
		}
	}

	public enum SettingsStatus {
		SETTINGS_STATUS_ING,
		SETTINGS_STATUS_ERROR,
		SETTINGS_STATUS_DONE;

		public static SettingsStatus[] getAll(){
			// values() already returns a new array, and clone copies it again, so callers cannot
			// alter any shared array.
			return SettingsStatus.values().clone();
		}
	}

	/**
	 * Without a registered back end, each call builds a separate anonymous instance. Anything set
	 * on one of them, such as the paused or previewing flags, is not seen by the next call.
	 */
	public static synchronized DeviceSettingsEditor getInstance() {
		if(listener != null){
			return listener;
		} else {
			return new DeviceSettingsEditor() {
			};
		}
	}

	/**
	 * Each entry is DeviceUtil.currentTime() followed directly by the text and a newline. No
	 * separator is added here.
	 */
	public static void appendLog(String log){
		infoLog.append(DeviceUtil.currentTime());
		infoLog.append(log);
		infoLog.append("\n");
	}

	/**
	 * Sent data is prefixed with ">>" and carries no timestamp, unlike appendLog.
	 */
	public static void appendSendLog(String data){
		sendLog.append(">>");
		sendLog.append(data);
		sendLog.append("\n");
	}

	/**
	 * Clears both logs together so infoLog and sendLog start fresh at the same point.
	 */
	public static synchronized void clearLogs() {
		infoLog.setLength(0);
		sendLog.setLength(0);
	}

	public static String getLog(){
		return infoLog.toString();
	}

	public static String getSendLog(){
		return sendLog.toString();
	}

	private static String getStringRes(int stringRes){
		return AppHolder.getApplication().getString(stringRes);
	}

	private static String getFormattedString(int stringRes, Object... args){
		return AppHolder.getApplication().getString(stringRes, args);
	}

	public static boolean isCurrentNetwork(){
		SharedPreferences sharedPreferences = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE);
		// Uses -1 when no network ID was saved and leaves judging that ID to WifiUtils.
		int networkId =  sharedPreferences.getInt("SP_NETWORK_ID", -1);
		return WifiUtils.getInstance().isNetworkConfigured(networkId);
	}

	public static String getLastDvrIp(){
		SharedPreferences sharedPreferences = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE);
		// Returns null when no DVR IP has been saved.
		return sharedPreferences.getString("SP_LAST_DVR_IP", null);
	}

	public static void logSystemInfo(){
		// Clearing first means every log opens with the date line, the app_versions line, the
		// brand and model, a blank line, and then the timestamped Wi-Fi state.
		clearLogs();
		infoLog.append(DeviceUtil.currentDateLine());
		// 240403 and "1.1.6" fill the app_versions format string in that order.
		infoLog.append(getFormattedString(R.string.app_versions, 240403, "1.1.6")).append("\n");
		infoLog.append(DeviceUtil.getBrandModel()); infoLog.append("\n");
		infoLog.append("\n");
		appendLog(getStringRes(R.string.wifi_network_active) + WifiUtils.getInstance().isWifiActive());
	}

	/**
	 * Appends five timestamped lines: a header, the SSID, the phone's IP, the gateway, and the DVR
	 * address passed in.
	 */
	public static void logConnectInfo(String dvrAddress){
		appendLog(getStringRes(R.string.ready_to_connect_dvr));
		appendLog(getStringRes(R.string.current_wifi_ssid) + WifiUtils.getInstance().getSsid());
		appendLog(getStringRes(R.string.wifi_ip) + WifiUtils.getInstance().getConnectionIp());
		appendLog(getStringRes(R.string.wifi_gateway) + WifiUtils.getInstance().getGatewayIp());
		appendLog(getStringRes(R.string.dvr_default_ip) + dvrAddress);
	}

	public static synchronized void setListener(DeviceSettingsEditor listener) {
		DeviceManager.listener = listener;
	}

	public static boolean isAdvanceConnect(){
		SharedPreferences sharedPreferences = AppHolder.getApplication().getSharedPreferences("connect_type", Context.MODE_PRIVATE);
		// Kept in the "connect_type" preferences under "advance" and defaults to false.
		return sharedPreferences.getBoolean("advance", false);
	}

	public static void setAdvanceConnect(boolean advance) {
		SharedPreferences sharedPreferences = AppHolder.getApplication().getSharedPreferences("connect_type", Context.MODE_PRIVATE);
		// apply() saves in the background, but the in-memory preferences already hold the new
		// value when this returns.
		sharedPreferences.edit().putBoolean("advance", advance).apply();
	}

	/**
	 * Returns null when the "state" extra is missing or is not an exact enum constant name.
	 */
	public static ConnectionState parseState(Intent intent){
		try {
			return ConnectionState.fromName(intent.getStringExtra("state"));
		} catch (Exception e) {
			return null;
		}
	}

	public static void notifyState(ConnectionState state){
		// The state must be non-null, because a switch on null throws. CONNECTED stores the
		// current code and DISCONNECTED clears it; other states only broadcast.
		switch (state) {
			case CONNECTED:
				setConnectedCode(CameraClient.getCode());
				break;
			case DISCONNECTED:
				setConnectedCode(null);
				break;
			default:
				break;
		}
		// The broadcast is sent after the code is stored, so receivers already see the updated
		// "dvr_connected" value.
		LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(createStateIntent(state));
	}

	/**
	 * This form always broadcasts when the stored value changes.
	 */
	public static synchronized void saveWifiInfo(String code, String ssid, String password){
		saveWifiInfo(code, ssid, password, true);
	}

	// Stored as "ssid:password:timestamp"; only rewritten when ssid or password differ from the saved entry.
	public static synchronized void saveWifiInfo(String code, String ssid, String password, boolean notify){
		// Null SSID or password becomes "" so that the comparison and the stored text never
		// contain "null".
		if (ssid == null) {
			ssid = "";
		}
		if (password == null) {
			password = "";
		}
		SharedPreferences sharedPreferences = AppHolder.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE);
		String saved = sharedPreferences.getString(code, null);
		String[] parts;
		// Example: stored "Cam:1234:5000" with ssid "Cam" and password "1234" splits into three
		// matching parts, so nothing is written or sent. An SSID or password containing ':' splits
		// into more than three parts, so such an entry is rewritten on every call.
		boolean changed = TextUtils.isEmpty(saved) || (parts = saved.split(":")).length != 3
				|| !parts[0].equals(ssid) || !parts[1].equals(password);
		if (changed) {
			// The timestamp is refreshed only when the content changes.
			String value = ssid + ":" + password + ":" + System.currentTimeMillis();
			sharedPreferences.edit().putString(code, value).apply();
			if (notify) {
				// The change broadcast is sent only when notify is true; the write happens either
				// way.
				LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_WIFI_CHANGED"));
			}
		}
	}

	public static synchronized void setConnectedCode(String code){
		// The value is kept in the default SharedPrefs under "dvr_connected". notifyState passes
		// null on disconnect.
		SharedPrefs.getDefault().putString("dvr_connected", code);
	}

	public static Intent createStateIntent(ConnectionState state){
		Intent intent = new Intent("DrHelper.STATE_CHANGED");
		// The state goes under "state" by its enum name, the exact form parseState reads back.
		intent.putExtra("state", state.name());
		return intent;
	}

	/**
	 * Result of a device operation. onSuccess and onFailure run onDone on the activity's UI
	 * thread, or directly on the calling thread when built without an activity. Operations that
	 * break the live stream call onPausePreview before and onResumePreview after.
	 */
	public abstract static class Callback {
		/**
		 * Stays null with the no-argument constructor, so onDone then runs on whatever thread
		 * completes the operation.
		 */
		private Activity activity;

		public Callback() {
		}

		public Callback(Activity activity) {
			this.activity = activity;
		}

		/**
		 * The error argument is not used; this behaves exactly like onSuccess.
		 */
		public void onFailure(String error) {
			if(activity != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDone();
					}
				});
			} else {
				onDone();
			}
		}

		public void onSuccess() {
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDone();
					}
				});
			} else {
				onDone();
			}
		}

		/**
		 * The three hooks below do nothing by default; subclasses override the ones they need.
		 */
		public void onPausePreview() {

		}

		public void onDone() {

		}

		public void onResumePreview() {

		}
	}

	/**
	 * Default do-nothing device back end. Request methods complete at once through the Callback;
	 * queries report no data or an error.
	 */
	public abstract static class DeviceSettingsEditor {

		/**
		 * Also read back by isLoadCanceled, so pausing doubles as the cancel signal for loads.
		 */
		private boolean paused = false;
		private boolean previewing = false;


	    public void openSettingsActivity(Activity activity) {}

		/**
		 * The default reports 0 and deletes nothing.
		 */
		public int deleteFile(String url, int mode) {
			return 0;
		}

		public String getDeviceId(){
			return "";
		}

		/**
		 * True only for the exact, case-sensitive values "NT9X" or "NTFF". An empty or missing
		 * chip gives false. getIcChip may read preferences on first use.
		 */
		public boolean isNt9xChip(){
			String chip = CameraClient.getIcChip();
			if(TextUtils.isEmpty(chip)){
				return false;
			}
			switch (chip){
				case "NT9X":
				case "NTFF":
					return true;
				default:
					return false;
			}
		}

		/**
		 * null lets callers tell "unknown" apart from true or false.
		 */
		public Boolean isMicEnabled(){

			return null;
		}

		public void setStatusFlag(String flag) {
		}

		public String getDeviceIp(){
			return "";
		}

		public void onPlayResumed() {

		}

		public void onPlayPaused() {

		}

		/**
		 * By default a key resolves to itself.
		 */
		public String resolveText(String key) {
			return key;
		}

		public boolean setRecordState(int state){
			return false;
		}

		public int getThreadCount(){
			return 3;
		}

		/**
		 * This and openMediaListActivity both open MediaListActivity at page 0; they differ only
		 * in the local_mode extra.
		 */
		public void openLocalGallery(Context context){
			Intent intent = new Intent(context, MediaListActivity.class);
			intent.putExtra("goto_page", 0);
			intent.putExtra("local_mode", true);
			context.startActivity(intent);
		}

		public void openMediaListActivity(Context context){
			Intent intent = new Intent(context, MediaListActivity.class);
			intent.putExtra("goto_page", 0);
			intent.putExtra("local_mode", false);
			context.startActivity(intent);
		}

		public void loadSettings(Callback callback) {

			callback.onSuccess();
		}

		public void enterPlay(Callback callback) {

			callback.onSuccess();
		}

		public void enterMediaList(Callback callback) {

		    callback.onSuccess();
		}

		/**
		 * Recording, photos and camera switching report failure by default. Because onFailure
		 * ignores the error, the caller's onDone still runs exactly as on success.
		 */
		public void startRecord(Callback callback) {
			callback.onFailure(null);
		}

		public void stopRecord(Callback callback) {
			callback.onFailure(null);
		}

		public void notifyDvrAppEnter(Callback callback) {

			callback.onSuccess();
		}

		public void notifyDvrAppExit(Callback callback) {

			callback.onSuccess();
		}

		public void startConnect() {
		}

		public void disconnect() {

		}

		public void loadEmergencyVideos(MainThreadCallback callback) {
			// Reports the error "Not support!" to the callback.
			callback.onError("Not support!");
		}

		/**
		 * offset, limit and order are ignored and index is passed on as the category. Since
		 * loadCategory does nothing by default, the callback is never called unless a subclass
		 * overrides one of the two.
		 */
		public void loadMediaList(int index, int offset, int limit, int order, MainThreadCallback callback) {
			loadCategory(index, callback);
		}


		public void loadCategory(int category, MainThreadCallback callback) {
		}

		public void takePhoto(Callback callback) {
			callback.onFailure(null);
		}

		public void prepareDownload(Callback callback) {

			callback.onSuccess();
		}

		public void requestRestart(Callback callback) {
			callback.onSuccess();
		}

		public void switchCamera(Callback callback) {
			callback.onFailure(null);
		}

		public void requestReboot(Callback callback) {


			callback.onSuccess();
		}

		public String getCommandType(int cmd){
			return null;
		}

		public String getLiveUrl(){
			return "";
		}

		public SettingsStatus getSettingsStatus(){
			// The default back end reports its settings as failed rather than done or in progress.
			return SettingsStatus.SETTINGS_STATUS_ERROR;
		}

		public boolean isMuted(){
			return false;
		}

		public boolean isSyncing(){
			return false;
		}

		public boolean isSdFull(){
			return false;
		}

		public boolean isSdFull2(){
			return false;
		}


		public boolean isSdCardOk(){
			return false;
		}

		public boolean isPending(){
			return false;
		}

		public boolean isConnecting(){
			return false;
		}

		public boolean isDisconnectedState(){
			return false;
		}

		public boolean isBusy(){
			return false;
		}

		public boolean isAutoPreview(){
			// The default back end allows automatic preview and multi-select.
			return true;
		}

		public boolean supportsMultiSelect(){
			return true;
		}

		public PlayerOptions getPreviewSource() {
			return PlayerOptions.liveOptions();
		}

		/**
		 * The url is ignored and default player options are returned.
		 */
		public PlayerOptions getPlayOptions(String url){
			return PlayerOptions.defaultOptions();
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
		}

		public boolean isLoadCanceled() {
			return paused;
		}

		public void setPreviewing(boolean previewing) {
			this.previewing = previewing;
		}

		public boolean isPreviewing() {
			return previewing;
		}


		public boolean isReady() {
			return false;
		}

		public boolean canOpenSettings() {
			return true;
		}

		public boolean isRecording() {
			return false;
		}

		public boolean canOpenMediaList() {
			return true;
		}

		public int getPageSize(){
			// The default page size is 0.
			return 0;
		}

		public boolean handleCommand(int cmd){
			return false;
		}

		public boolean shouldAutoDownload(){
			return false;
		}

	    public void onConnectionEstablished(){

	    }

	    public void releaseConnection(){

	    }

	    public void pauseConnection(){

	    }

	    public void checkConnection(){

	    }

	    public boolean isLoading(){
			return false;
		}

		public boolean canUpdate(){
			return false;
		}

		public void notifyConnected(){
		}

		public void notifyDisconnecting(){

		}

		public void notifyDisconnected(){

		}

		public boolean isStopped(){
			// All the state queries from here down report false, so callers treat the default back
			// end as idle and not connected.
			return false;
		}

		public boolean isConnected() {
			return false;
		}

		public boolean supportsCameraSwitch() {
			return false;
		}

		public boolean isRearCamera() {
			return false;
		}

		public boolean needsRecordForPreview() {
			return false;
		}

		public boolean needsPreviewRestart() {
			return false;
		}

		public boolean needsPreviewStopForRecord() {
			return false;
		}

		public boolean isPausedByHome() {
			return false;
		}

		public boolean isFinishOnHome() {
			return false;
		}

		public boolean isNetBridgeSupported() {
			return false;
		}

		public boolean needsReconnect() {
			return false;
		}

		/**
		 * Does nothing by default, so no dialog appears unless a subclass overrides it.
		 */
		public void showReconnectDialog(Activity activity) {
		}

		public boolean isUrlDeleteEnabled() {
			return false;
		}

		public boolean isDvrMode() {
			return false;
		}

		public boolean isOptionsForced() {
			return false;
		}
	}
}

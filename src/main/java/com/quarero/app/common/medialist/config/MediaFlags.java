package com.quarero.app.common.medialist.config;

/**
 * 表示查询类型的 flag
 */
public class MediaFlags {
	public final int mask;
	
	public MediaFlags(int flags) {
		mask = flags;
	}
	
	/**
	 * Bits are the actions a tab offers: 0x2 delete, 0x4 lock, 0x8 unlock and 0x10 download. For
	 * example, 0x12 means delete plus download.
	 */
	public boolean canDelete() {
		return (mask & 2) != 0;
	}
	
	public boolean canDownload() {
		return (mask & 0x10) != 0;
	}
	
	public boolean canLock() {
		return (mask & 0x4) != 0;
	}
	
	public boolean canUnlock() {
		return (mask & 0x8) != 0;
	}
}

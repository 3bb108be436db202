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
	 * Bits are 0x2 video, 0x4 folder, 0x8 local and 0x10 multi-select. For example, 0x12 means
	 * video plus multi-select.
	 */
	public boolean isVideo() {
		return (mask & 2) != 0;
	}
	
	public boolean isMultiSelect() {
		return (mask & 0x10) != 0;
	}
	
	public boolean isFolder() {
		return (mask & 0x4) != 0;
	}
	
	public boolean isLocal() {
		return (mask & 0x8) != 0;
	}
}

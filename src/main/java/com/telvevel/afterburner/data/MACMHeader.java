/*
 * Holds a shared-memory header: the GPU entry count, the master GPU index and a flags word, which
 * setFlagsByString derives from text and isLinked and isSynced test one bit at a time.
 */
package com.telvevel.afterburner.data;

public class MACMHeader {
	/**
	 * Starts at -1, as does masterGPU, until its setter is called.
	 */
	private int gpuEntryCount = -1;
	private int masterGPU = -1;
	private String flagsString = "";
	private int flags = 0;
	
	//MACM
	static final int MACM_SHARED_MEMORY_FLAG_LINK = 1;
	static final int MACM_SHARED_MEMORY_FLAG_SYNC = 2;
	
	public int getFlags()
	{
		return flags;
	}
	
	public String getFlagsString() {
		return flagsString;
	}
	
	public void setFlagsByString(String flagsString) {
		this.flagsString = flagsString;
		// Cleared first so bits from an earlier call do not survive; matching is by substring, so
		// "LINK SYNC" gives 1 | 2 = 3 and "SYNC" alone gives 2.
		this.flags = 0;
		if (flagsString.contains("LINK")) this.flags |= MACM_SHARED_MEMORY_FLAG_LINK;
		if (flagsString.contains("SYNC")) this.flags |= MACM_SHARED_MEMORY_FLAG_SYNC;
	}
	
	public boolean isLinked() {
		return (flags & MACM_SHARED_MEMORY_FLAG_LINK) == MACM_SHARED_MEMORY_FLAG_LINK;
	}
	
	public boolean isSynced() {
		return (flags & MACM_SHARED_MEMORY_FLAG_SYNC) == MACM_SHARED_MEMORY_FLAG_SYNC;
	}
	
	public int getEntryCount() {
		return gpuEntryCount;
	}
	public void setEntryCount(int count) {
		gpuEntryCount = count;
	}
	
	public int getMaster() {
		return masterGPU;
	}
	public void setMasterGPU(int index) {
		masterGPU = index;
	}

	/**
	 * Compares against the stored index, so with the unset value -1 only isMasterGPU(-1) is true.
	 */
	public boolean isMasterGPU(int i) {
		return masterGPU == i;
	}
}

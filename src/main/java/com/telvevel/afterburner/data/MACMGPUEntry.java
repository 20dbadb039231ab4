/*
 * Keeps one GPU's parsed state: a fixed list of MACMEntry slots built from resource arrays, plus
 * flag text decoded into bit masks. The handler creates one per GPU element, writes values into
 * the slots by index and passes flag text to the two setters. syncWithMaster then reads the
 * decoded mask when the handler builds the GPU heading.
 */
package com.telvevel.afterburner.data;

import android.content.Context;

import com.telvevel.afterburner.R;

/*
		<GpuEntries> (MACM#gpuEntries)
			<ControlMemoryGpuEntry device="3FC61ab16FA0250059115431e703Fb034536D5">
				<flags>CORE_CLOCK,SHADER_CLOCK,MEMORY_CLOCK,FAN_SPEED,CORE_VOLTAGE,MEMORY_VOLTAGE,AUX_VOLTAGE,CORE_VOLTAGE_BOOST,MEMORY_VOLTAGE_BOOST,AUX_VOLTAGE_BOOST</flags>
				<coreClockMin>102400</coreClockMin>
				<coreClockMax>160000</coreClockMax>
				<coreClockCur>160000</coreClockCur>
				<coreClockDef>0</coreClockDef>
				<shaderClockMin>102400</shaderClockMin>
				<shaderClockMax>160300</shaderClockMax>
				<shaderClockCur>160300</shaderClockCur>
				<shaderClockDef>0</shaderClockDef>
				<memoryClockMin>50000</memoryClockMin>
				<memoryClockMax>155600</memoryClockMax>
				<memoryClockCur>155600</memoryClockCur>
				<memoryClockDef>0</memoryClockDef>
				<fanFlagsCur>AUTO</fanFlagsCur>
				<fanFlagsDef>0</fanFlagsDef>
				<fanSpeedMin>20800</fanSpeedMin>
				<fanSpeedMax>120000</fanSpeedMax>
				<fanSpeedCur>44800</fanSpeedCur>
				<fanSpeedDef>81500</fanSpeedDef>
				<coreVoltageMin>91200</coreVoltageMin>
				<coreVoltageMax>125100</coreVoltageMax>
				<coreVoltageCur>105100</coreVoltageCur>
				<coreVoltageDef>107500</coreVoltageDef>
				<memoryVoltageMin>14250</memoryVoltageMin>
				<memoryVoltageMax>16400</memoryVoltageMax>
				<memoryVoltageCur>14700</memoryVoltageCur>
				<memoryVoltageDef>15000</memoryVoltageDef>
				<auxVoltageMin>17850</auxVoltageMin>
				<auxVoltageMax>18400</auxVoltageMax>
				<auxVoltageCur>18200</auxVoltageCur>
				<auxVoltageDef>18200</auxVoltageDef>
				<coreVoltageBoostMin>0</coreVoltageBoostMin>
				<coreVoltageBoostMax>100</coreVoltageBoostMax>
				<coreVoltageBoostCur>50</coreVoltageBoostCur>
				<coreVoltageBoostDef>50</coreVoltageBoostDef>
				<memoryVoltageBoostMin>0</memoryVoltageBoostMin>
				<memoryVoltageBoostMax>100</memoryVoltageBoostMax>
				<memoryVoltageBoostCur>50</memoryVoltageBoostCur>
				<memoryVoltageBoostDef>50</memoryVoltageBoostDef>
				<auxVoltageBoostMin>0</auxVoltageBoostMin>
				<auxVoltageBoostMax>100</auxVoltageBoostMax>
				<auxVoltageBoostCur>50</auxVoltageBoostCur>
				<auxVoltageBoostDef>50</auxVoltageBoostDef>
			</ControlMemoryGpuEntry>
		</GpuEntries>
*/
/*
typedef struct _MACM_SHARED_MEMORY_GPU_ENTRY
{
	MACM_STRING entryFlagNames;
	DWORD entryFlags;

	MACM_COMMON_ENTRY_PARAMS coreClock;
	MACM_COMMON_ENTRY_PARAMS shaderClock;
	MACM_COMMON_ENTRY_PARAMS memoryClock;

	MACM_STRING fanFlagNamesCur;
	DWORD fanFlagsCur;
	MACM_STRING fanFlagNamesDef;
	DWORD fanFlagsDef;

	MACM_COMMON_ENTRY_PARAMS fanSpeed;

	MACM_COMMON_ENTRY_PARAMS coreVoltage;
	MACM_COMMON_ENTRY_PARAMS memoryVoltage;
	MACM_COMMON_ENTRY_PARAMS auxVoltage;
	MACM_COMMON_ENTRY_PARAMS coreVoltageBoost;
	MACM_COMMON_ENTRY_PARAMS memoryVoltageBoost;
	MACM_COMMON_ENTRY_PARAMS auxVoltageBoost;

} MACM_SHARED_MEMORY_GPU_ENTRY, *PMACM_SHARED_MEMORY_GPU_ENTRY;

typedef struct _MACM_COMMON_ENTRY_PARAMS
{
	int min;
	int max;
	int cur;
	int def;

} MACM_COMMON_ENTRY_PARAMS, *PMACM_COMMON_ENTRY_PARAMS;
*/

public class MACMGPUEntry {
	/**
	 * Stays empty until setTitle; the handler passes an empty string when the element has no
	 * device attribute.
	 */
	private String title = "";
	private String flagsString = "";
	private String fanFlagsCurString = "";
	private java.util.ArrayList<MACMEntry> entries;
	/**
	 * Bits from the constants below, built by setFlagsByString; zero until flag text arrives.
	 */
	private int flags = 0;
	private int fanFlagsCur = 0;

	private String[] entryLabels;
	/**
	 * Read alongside entryLabels: divisors[i] belongs to label i, so the divisor array needs at
	 * least as many items as the label array.
	 */
	private int[] divisors;

	/**
	 * The synchronized bit 0x80000000 is the int sign bit, so flags is negative whenever it is
	 * set; the masked test in syncWithMaster is unaffected by the sign.
	 */
	static final int 
		// Gpu entry flags
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_SYNCHRONIZED_WITH_MASTER = 0x80000000,

	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_CORE_CLOCK               = 0x00000001,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_SHADER_CLOCK             = 0x00000002,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_MEMORY_CLOCK             = 0x00000004,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_FAN_SPEED                = 0x00000008,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_CORE_VOLTAGE             = 0x00000010,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_MEMORY_VOLTAGE           = 0x00000020,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_AUX_VOLTAGE              = 0x00000040,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_CORE_VOLTAGE_BOOST       = 0x00000080,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_MEMORY_VOLTAGE_BOOST     = 0x00000100,
	    MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_AUX_VOLTAGE_BOOST        = 0x00000200,

	    // Fan flags
	    MACM_SHARED_MEMORY_GPU_ENTRY_FAN_FLAG                      = 0x00000001; 

	
	/**
	 * Slot i gets label i, divisor i, entry index i and this GPU's index, so the list length
	 * equals the label count and never changes.
	 */
	public MACMGPUEntry(Context context, int gpuIndex) {		
		// Set the labels		
		entryLabels = context.getResources().getStringArray(R.array.macm_gpuentry_item_label);
		divisors = context.getResources().getIntArray(R.array.divisor);
		
		entries = new java.util.ArrayList<MACMEntry>();
		
		for (int i = 0; i < entryLabels.length; i++) {
			MACMEntry entry = new MACMEntry();
			entry.setGPUIndex(gpuIndex);
			entry.setEntryIndex(i);
			entry.setLabel(entryLabels[i]);
			entry.setDivisor(divisors[i]);
			entries.add(entry);
		}
	}

	public int getFlags() {
		return flags;
	}
	
	public String getFlagsString() {
		return flagsString;
	}
	
	public void setFlagsByString(String flagString) {
		flagsString = flagString;
		// Cleared first, so each call replaces the mask rather than adding to it.
		flags = 0;
		
		// Plain substring tests suffice for the clocks because SHADER_CLOCK and MEMORY_CLOCK do
		// not contain CORE_CLOCK.
		if (flagString.contains("CORE_CLOCK")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_CORE_CLOCK;
		}
		if (flagString.contains("SHADER_CLOCK")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_SHADER_CLOCK;
		}
		if (flagString.contains("MEMORY_CLOCK")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_MEMORY_CLOCK;
		}
		if (flagString.contains("FAN_SPEED")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_FAN_SPEED;
		}
		// A trailing comma keeps boost names from setting the plain voltage bits:
		// CORE_VOLTAGE_BOOST plus a comma holds no CORE_VOLTAGE followed by a comma, so 0x10 stays
		// clear, while the appended comma still lets a plain name at the end of the list match.
		if ((flagString + ",").contains("CORE_VOLTAGE,")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_CORE_VOLTAGE;	
		}
		if ((flagString + ",").contains("MEMORY_VOLTAGE,")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_MEMORY_VOLTAGE;
		}
		if ((flagString + ",").contains("AUX_VOLTAGE,")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_AUX_VOLTAGE;
		}
		// No comma guard is needed here since no other flag name contains a boost name.
		if (flagString.contains("CORE_VOLTAGE_BOOST")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_CORE_VOLTAGE_BOOST;
		}
		if (flagString.contains("MEMORY_VOLTAGE_BOOST")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_MEMORY_VOLTAGE_BOOST;
		}
		if (flagString.contains("AUX_VOLTAGE_BOOST")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_AUX_VOLTAGE_BOOST;
		}
		if (flagString.contains("SYNCHRONIZED_WITH_MASTER")) {
			flags |= MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_SYNCHRONIZED_WITH_MASTER;
		}
	}

	public int getFanFlagsCur() {
		return fanFlagsCur;
	}
	
	public String getFanFlagsCurString() {
		return fanFlagsCurString;
	}
	
	public void setFanFlagsCurByString(String flagString) {
		fanFlagsCurString = flagString;
		// Cleared first; only the AUTO substring is decoded, to bit 0x1, and any other text leaves
		// the mask zero.
		fanFlagsCur = 0;
		
		if (flagString.contains("AUTO")) {
			fanFlagsCur |= MACM_SHARED_MEMORY_GPU_ENTRY_FAN_FLAG;
		}
	}
	
	public boolean syncWithMaster() {
		// For example, flags 0x80000001 gives true and 0x00000001 gives false.
		return (flags & MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_SYNCHRONIZED_WITH_MASTER) == MACM_SHARED_MEMORY_GPU_ENTRY_FLAG_SYNCHRONIZED_WITH_MASTER;
	}

	public java.util.ArrayList<MACMEntry> getEntries() {
		// Returns the live list; the handler sets values on these slots in place.
		return entries;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}

package com.telvevel.afterburner.data;

/**
 * One list row: an adjustable value, a GPU heading or an error. The type decides which fields
 * matter.
 */
public class MACMEntry {
	public enum EntryType {
		UNKNOWN,							// Shouldn't happen
		ERROR,								// Fetch error
		VISIBLE,							// Visible entry
		HEAD								// GPUHead ("GPU1", "GPU2", etc).
	}
	
	private EntryType type;
	private String label;				// Entry label text
	private String message;				// Entry message
	
	/**
	 * These are stored already divided by divisor, because the handler divides the raw XML numbers
	 * before setting them.
	 */
	private int minimum;
	private int maximum;
	private int current;
	private int defVal;
	
	private int divisor; 
	private int gpuIndex;				// Zero-based index to MACMGPUEntry (if applicable. Hence "-1" initializer goofiness).
	private int entryIndex;				// Zero-based index into MACMGPUEntry#entries (if applicable. Hence "-1" initializer goofiness).
	private boolean isDirty;			// Value has changed in UI. Needs to be flushed
	
	public MACMEntry() {
		type = EntryType.UNKNOWN;
		label = "Entry label";
		message = "";
		
		minimum = 0;
		maximum = 0;
		current = 0;
		defVal = 0;
		
		// A divisor of 1 keeps raw values unchanged. A divisor of 0 would make the handler's
		// integer division throw.
		divisor = 1;
		// -1 means the row is not tied to a GPU or an entry slot, as with ERROR and HEAD rows.
		gpuIndex = -1;
		entryIndex = -1;
			
		isDirty = false;
	}

	public EntryType getType() {
		return type;
	}

	public void setType(EntryType type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public int getMinimum() {
		return minimum;
	}
	
	public void setMinimum(int min) {
		minimum = min;
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int max) {
		maximum = max;
	}
	
	public int getCurrent() {
		return current;
	}
	
	public void setCurrent(int cur) {
		current = cur;
	}

	public int getDefault() {
		return defVal;
	}

	public void setDefault(int def) {
		defVal = def;
	}

	public int getDivisor() {
		return divisor;
	}

	public void setDivisor(int divisor) {
		this.divisor = divisor;
	}
	
	public int getGPUIndex() {
		return gpuIndex;
	}
	
	public void setGPUIndex(int gpuIndex) {
		this.gpuIndex = gpuIndex;
	}
	
	public int getEntryIndex() {
		return entryIndex;
	}
	
	public void setEntryIndex(int entryIndex) {
		this.entryIndex = entryIndex;
	}
	
	// Returns "true" if any of the <min, max, current, default> values is non-zero
	public boolean getIsActive() {
		// The handler lists only active entries, so all four values at zero hide the row.
		return (current != 0 || minimum != 0 || maximum != 0 || defVal != 0);
	}
	
	public void setIsDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}
	
	// Returns "true" if the value was updated (slider dragged, etc)
	public boolean getIsDirty() {
		return isDirty;
	}
}

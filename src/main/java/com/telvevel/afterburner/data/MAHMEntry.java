package com.telvevel.afterburner.data;

/**
 * One hardware monitor row: a sensor reading, or an error when isError is set.
 */
public class MAHMEntry {
	private boolean isError;			// Row describes an error instead of a sensor
	private String label;				// Sensor name or error text
	private String message;				// Error detail
	private String units;				// Units of data
	private String recommendedFormat;	// Format string for data
	private float data;					// Sensor reading

	public MAHMEntry() {
		isError = false;
		label = "";
		message = "";
		units = "";
		recommendedFormat = "%.0f";
		data = 0;
	}

	public boolean getIsError() {
		return isError;
	}

	public void setIsError(boolean isError) {
		this.isError = isError;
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

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getRecommendedFormat() {
		return recommendedFormat;
	}

	public void setRecommendedFormat(String format) {
		recommendedFormat = format;
	}

	public float getData() {
		return data;
	}

	public void setData(float data) {
		this.data = data;
	}
}

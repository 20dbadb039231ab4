/*
 * Holds everything one parse of the control-memory XML produces: an error flag with two messages,
 * a header, and the GPU entry list; the header and list are created once here and handed out by
 * reference, so the parser fills them in place.
 */
package com.telvevel.afterburner.data;

public class MACM {
	private boolean isError; 				// Indicates error in fetch
	private String errMsg;					// User-level error message
	private String errMsgInner;				// Lower-level exception message
	private MACMHeader header;				// Control memory header
	private java.util.ArrayList<MACMGPUEntry> gpuEntries;
	
	public MACM() {
		header = new MACMHeader();		
		gpuEntries = new java.util.ArrayList<MACMGPUEntry>();
	}
	
	public void setIsError(boolean isError) {
		this.isError = isError;
	}
	
	public boolean getIsError() {
		return isError;
	}
	
	public void setErrorMessage(String msg) {
		errMsg = msg;
	}
	
	public String getErrorMessage() {
		return errMsg;
	}
	
	public void setErrorMessageInner(String msg) {
		errMsgInner = msg;
	}
	
	public String getErrorMessageInner() {
		return errMsgInner;
	}
	
	public MACMHeader getHeader() {
		return header;
	}
	
	/**
	 * Returns the live list rather than a copy; the handler appends a MACMGPUEntry to it each time
	 * a GPU element opens.
	 */
	public java.util.ArrayList<MACMGPUEntry> getGPUEntries() {
		return gpuEntries;
	}
}

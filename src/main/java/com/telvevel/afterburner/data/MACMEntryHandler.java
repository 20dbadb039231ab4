/*
 * Turns the control-memory XML into a MACM while a SAX parser streams it. startElement records
 * which container is open (header, GPU entry or error), what kind of value the next text holds
 * and, inside a GPU entry, which GPU and which slot it targets; characters then writes the text
 * there. endElement clears the value kind, and also the container when a header or GPU entry
 * closes. Any failure while storing a value turns the whole result into a parse error. An instance
 * holds one document's state and is never reset.
 */
package com.telvevel.afterburner.data;

import android.content.Context;

import com.telvevel.afterburner.R;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MACMEntryHandler extends DefaultHandler {
	private final Context context;

	/**
	 * Incremented as each GPU element opens, so the first GPU is 0 and the index always names the
	 * GPU most recently added to macm.
	 */
	private int gpuIndex = -1;
	/**
	 * Slot in the current GPU's entry list for the element just opened, or -1 when its name starts
	 * with none of the tags.
	 */
	private int entryIndex;
	/**
	 * Used directly as indexes into MACMGPUEntry's slot list, so tag i has to match slot i built
	 * from the label array.
	 */
	private String[] entryTags;
	private boolean startEntry;
	
	private enum ValueType {
		NONE,
		UNKNOWN,
		CURRENT,
		MINIMUM,
		MAXIMUM,
		DEFAULT,
		FLAGS,
		FANFLAGSCUR,
		FANFLAGSDEF,
		ERRORMESSAGE,
		ERRORMESSAGEINNER,
		GPUENTRYCOUNT,
		MASTERGPU,
	}
	
	private ValueType valueType = ValueType.NONE;
	
	private enum XMLContext {
		NONE,
		HEADER,
		GPUENTRY,
		ERROR
	}
	
	private XMLContext xmlContext;
	
	private static final String HEADER = "ControlMemoryHeader";
	private static final String ENTRY = "ControlMemoryGpuEntry";
	private static final String ERROR = "error";
	
	private MACM macm;
	
	public MACMEntryHandler(Context context) {
		this.context = context;
		entryTags = context.getResources().getStringArray(R.array.macm_gpuentry_item_tag);
		macm = new MACM();
	}
	
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Closing a container resets the routing state. Closing any element drops valueType, so
		// the whitespace that follows it is not read as a value.
		if (localName.equals(ENTRY) || localName.equals(HEADER)) {
			startEntry = false;
			xmlContext = XMLContext.NONE;
		}		
		valueType = ValueType.NONE;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {		
		if (localName.equals(HEADER)) {
			xmlContext = XMLContext.HEADER;
			
		} else if (localName.equals(ENTRY)) {
			// Each GPU element opens a new MACMGPUEntry titled from its device attribute, or an
			// empty title when the attribute is absent.
			xmlContext = XMLContext.GPUENTRY;
			gpuIndex++;
			MACMGPUEntry gpuEntry = new MACMGPUEntry(context, gpuIndex);
		 	gpuEntry.setTitle(getAttributeValue("device", atts));
			macm.getGPUEntries().add(gpuEntry);
			
		} else if (localName.equals(ERROR)) {
			xmlContext = XMLContext.ERROR;
			macm.setIsError(true);
		}
		
		startEntry = true;
		
		if (startEntry) {			
			
			if (xmlContext == XMLContext.ERROR) {
				if (localName == "message") {
					valueType = ValueType.ERRORMESSAGE;
				
				} else if (localName == "innerMessage") {
					valueType = ValueType.ERRORMESSAGEINNER; 
				
				} else {
					valueType = ValueType.UNKNOWN;
				}
				
			} else if (xmlContext == XMLContext.HEADER) {
				if (localName == "gpuEntryCount") {
					valueType = ValueType.GPUENTRYCOUNT;
				
				} else if (localName == "masterGpu") {
					valueType = ValueType.MASTERGPU;
					
				} else if (localName == "flags") {
					valueType = ValueType.FLAGS;
					
				} else {
					valueType = ValueType.UNKNOWN;
				}
				
			} else if (xmlContext == XMLContext.GPUENTRY) {				
				if (localName == "flags") {
					valueType = ValueType.FLAGS;
					
				} else if (localName.contains("fanFlagsCur")) {
					valueType = ValueType.FANFLAGSCUR;
					
				} else if (localName.contains("fanFlagsDef")) {
					valueType = ValueType.NONE;
					
				} else if (localName.endsWith("Cur")) {
					valueType = ValueType.CURRENT;
					
				} else if (localName.endsWith("Min")) {
					valueType = ValueType.MINIMUM;
					
				} else if (localName.endsWith("Max")) {
					valueType = ValueType.MAXIMUM;
					
				} else if (localName.endsWith("Def")) {
					valueType = ValueType.DEFAULT;
					
				} else {
					// Container tags land here because their names match no suffix, so the
					// whitespace after an opening tag is ignored by characters.
					valueType = ValueType.UNKNOWN;
				}		
				
				// There is no break, so the last matching tag in array order wins:
				// coreVoltageBoostCur starts with both coreVoltage and coreVoltageBoost, and gets
				// the longer tag's slot only if that tag comes later.
				entryIndex = -1;
				for (int i = 0; i < entryTags.length; i++) {
					if (localName.startsWith(entryTags[i])) {
						entryIndex = i;
					}
				}
			}	
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (ch != null) {
			final String chString = new String(ch, start, length);
			
			try	{
				if (xmlContext == XMLContext.ERROR) {
					switch (valueType) {
					case ERRORMESSAGE:
						macm.setErrorMessage(chString);
						break;
					case ERRORMESSAGEINNER:
						macm.setErrorMessageInner(chString);
						break;
					}
					
				} else if (xmlContext == XMLContext.HEADER) {
					switch (valueType) {
						case FLAGS:
							macm.getHeader().setFlagsByString(chString);
							break;
						case GPUENTRYCOUNT:
							macm.getHeader().setEntryCount(Integer.parseInt(chString));
							break;
						case MASTERGPU:
							macm.getHeader().setMasterGPU(Integer.parseInt(chString));
							break;
					}
				
				} else if (xmlContext == XMLContext.GPUENTRY) {
					java.util.ArrayList<MACMEntry> entries = macm.getGPUEntries().get(gpuIndex).getEntries();
					
					switch (valueType) {
					case CURRENT:
						// Integer division truncates: with a divisor of 100, text 160300 stores
						// 1603, and so would 160350.
						entries.get(entryIndex).setCurrent(Integer.parseInt(chString) / entries.get(entryIndex).getDivisor());
						break;
					case MINIMUM:
						entries.get(entryIndex).setMinimum(Integer.parseInt(chString) / entries.get(entryIndex).getDivisor());
						break;
					case MAXIMUM:
						entries.get(entryIndex).setMaximum(Integer.parseInt(chString) / entries.get(entryIndex).getDivisor());
						break;
					case DEFAULT:
						entries.get(entryIndex).setDefault(Integer.parseInt(chString) / entries.get(entryIndex).getDivisor());
						break;
					case FLAGS:
						macm.getGPUEntries().get(gpuIndex).setFlagsByString(chString);
						break;
					case FANFLAGSCUR:
						macm.getGPUEntries().get(gpuIndex).setFanFlagsCurByString(chString);
					}
				}

			} catch (Exception e) {
				// Failures here, such as non-numeric text or entryIndex -1 making get throw, mark
				// the result as a parse error; parsing continues, but getEntries then returns only
				// the error entry.
				setError(e.getMessage());
				e.printStackTrace();
			}
		}		
	}
	
	public java.util.ArrayList<MACMEntry> getEntries() {		
		java.util.ArrayList<MACMEntry> activeEntries = new java.util.ArrayList<MACMEntry>();
		
		// An error from an error element or from a failed value replaces all output with one ERROR
		// entry labelled with the user-level message.
		if (macm.getIsError()) {
			MACMEntry entry = new MACMEntry();
			entry.setType(MACMEntry.EntryType.ERROR);
			entry.setLabel(macm.getErrorMessage());
			entry.setMessage(macm.getErrorMessageInner());
			activeEntries.add(entry);
			
		} else {
			// Loops to the header's count, not the list size, so a count larger than the number of
			// GPU elements makes get(i) throw.
			for (int i = 0; i < macm.getHeader().getEntryCount(); i++) {
				MACMGPUEntry gpuEntry = macm.getGPUEntries().get(i);
				
				MACMEntry gpuHead = new MACMEntry();
				gpuHead.setType(MACMEntry.EntryType.HEAD);
				
				if (gpuEntry.getTitle() == "") {
					// Headings are numbered from 1: GPU index 0 becomes GPU1, or GPU1 followed by
					// a colon and the device title.
					gpuHead.setLabel("GPU" + Integer.toString(i + 1));
				} else {
					gpuHead.setLabel("GPU" + Integer.toString(i + 1) + ": " + gpuEntry.getTitle());
				}
				
				// The master wins; a GPU flagged to sync shows the synced or the disabled message
				// depending on the header's sync state; any other GPU is independent.
				if (macm.getHeader().getMaster() == i) {
					gpuHead.setMessage(context.getString(R.string.masterGpu));
				
				} else if (gpuEntry.syncWithMaster() && macm.getHeader().isSynced()) {
					gpuHead.setMessage(context.getString(R.string.syncWithMaster));
				
				} else if (gpuEntry.syncWithMaster()){
					gpuHead.setMessage(context.getString(R.string.syncWithMasterDisabled));
				
				} else {
					gpuHead.setMessage(context.getString(R.string.independentGpu));
				}
				
				activeEntries.add(gpuHead);
				
				// Slider rows are listed for the master always and for other GPUs only when the
				// header is not synced, and only slots with some non-zero value count.
				if (macm.getHeader().getMaster() == i || !macm.getHeader().isSynced()) {
					for (int j = 0; j < gpuEntry.getEntries().size(); j++) {
						MACMEntry entry = gpuEntry.getEntries().get(j);
						if (entry.getIsActive()) {
							activeEntries.add(entry);
						}
					}
				}
			}
		}
		
		return activeEntries;
	}
	
	public java.util.ArrayList<MACMGPUEntry> getGPUEntries() {
		java.util.ArrayList<MACMGPUEntry> gpuEntries = new java.util.ArrayList<MACMGPUEntry>();
		
		if (macm.getIsError()) {
			// null rather than an empty list tells callers an error was recorded.
			gpuEntries = null;
		
		} else {
			for (int i = 0; i < macm.getHeader().getEntryCount(); i++) {
				gpuEntries.add(macm.getGPUEntries().get(i));
			}
		}
		
		return gpuEntries;
	}
	
	public boolean IsLinked() {
		return macm.getHeader().isLinked();
	}
	
	/**
	 * Overwrites any earlier error message with the generic parsing text and keeps the exception's
	 * message as the inner one.
	 */
	private void setError(String msg) {
		macm.setIsError(true);
		macm.setErrorMessage(context.getString(R.string.error_parsing));
		macm.setErrorMessageInner(msg);
	}
	
	/**
	 * Matches by local name and returns the first match, or an empty string when the attribute is
	 * missing.
	 */
	private String getAttributeValue(final String attName, Attributes atts) {
		String result = "";
		
		for (int i = 0; i < atts.getLength(); i++) {
			String thisAtt = atts.getLocalName(i);
					
			if (attName.equals(thisAtt)) {
				result = atts.getValue(i);
				break;
			}
		}
		
		return result;
	}
}

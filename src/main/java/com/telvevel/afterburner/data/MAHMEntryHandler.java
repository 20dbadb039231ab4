/*
 * Reads hardware-monitor XML with SAX and builds a list of MAHMEntry objects. startElement chooses
 * which field the next text belongs to, characters writes that text into the current entry, and
 * endElement adds the finished entry to the list when a HardwareMonitorEntry closes. An error
 * element adds an error entry, and message, innerMessage and parse failures are all written to the
 * first entry of the list.
 */
package com.telvevel.afterburner.data;

import android.content.Context;

import com.telvevel.afterburner.R;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MAHMEntryHandler extends DefaultHandler {
	private final ArrayList<MAHMEntry> mahmEntries;
	private MAHMEntry mahmEntry;
	/**
	 * Gates characters; set on every start tag and cleared only when an entry closes.
	 */
	private boolean startEntry;
	private final Context context;

	private static final String ENTRY = "HardwareMonitorEntry";
	private static final String ERROR = "error";

	private ValueType valueType;
	private enum ValueType {
			UNKNOWN,
			SRCNAME,
			SRCUNITS,
			LOCALIZEDSRCNAME,
			LOCALIZEDSRCUNITS,
			RECOMMENDEDFORMAT,
			DATA,
			MINLIMIT,
			MAXLIMIT,
			FLAGS,
			GPU,
			SRCID,
			MESSAGE,
			INNERMESSAGE
	};


	public MAHMEntryHandler (Context context) { 
		this.context = context;
		this.mahmEntries = new ArrayList<MAHMEntry>(); 

	}

	public void startDocument () throws SAXException {
	}
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals(ENTRY)) {
			this.mahmEntry = new MAHMEntry(); 
		} else if (localName.equals(ERROR)) {
			this.mahmEntries.add(new MAHMEntry());
			// This marks index 0, which is the entry just added only when the list was empty
			// before.
			this.mahmEntries.get(0).setIsError(true);
		}

		startEntry = true;

		if(startEntry){
			// The first test that matches wins, so the order of this chain matters; for example an
			// element named "data" yields DATA.
			if(localName.contains("srcName")){
				valueType = ValueType.SRCNAME;
			}else if(localName.endsWith("srcUnits")){
				valueType = ValueType.SRCUNITS;
			}else if(localName.endsWith("recommendedFormat")){
				valueType = ValueType.RECOMMENDEDFORMAT;
			}else if(localName.endsWith("data")){
				valueType = ValueType.DATA;
			} else if(localName.equals("message")) {
			    valueType = ValueType.MESSAGE;
			} else if(localName.equals("innerMessage")) {
			    valueType = ValueType.INNERMESSAGE;
			} 
			else{
				valueType = ValueType.UNKNOWN;
			}

		}  	
	}

	public void endDocument() throws SAXException

	{
		// Nothing to do
	}

	@Override
	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		if (localName.equals(ENTRY)) {
			this.mahmEntries.add(this.mahmEntry); 
			startEntry = false;
		}
		// Resetting on every end tag keeps whitespace between elements from being written into the
		// field that just closed.
		valueType = ValueType.UNKNOWN;
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (ch != null) {
			// SAX may split one element's text across several calls, and each call handles only
			// its own piece.
			String chString = new String(ch, start, length);
			if(startEntry){
				try
				{
					switch(valueType)
					{
						case SRCNAME: 
							this.mahmEntry.setLabel(chString);
							break;
			
						case SRCUNITS:
							this.mahmEntry.setUnits(chString);
							break;

						case RECOMMENDEDFORMAT:
							this.mahmEntry.setRecommendedFormat(chString);
							break;

						case DATA:
							// Text that is not numeric makes parseFloat throw
							// NumberFormatException, which the catch below turns into a parse
							// error.
							this.mahmEntry.setData(Float.parseFloat(chString));
							break;
			
						case MESSAGE:
								setMessage(chString);
							break;

						case INNERMESSAGE:
							setInnerMessage(chString);
							break;

						default:
							break;
					}
				}
				catch(Exception e){
					// setError needs at least one entry in the list, because with an empty list
					// get(0) throws IndexOutOfBoundsException out of characters.
					setError(e.getMessage());
					e.printStackTrace();
				}
			}
		}   
	}

	/**
	 * Returns the handler's own list rather than a copy.
	 */
	public ArrayList<MAHMEntry> getEntries(){
		return this.mahmEntries;
	}

	private void setError(String msg) {
		this.mahmEntries.get(0).setIsError(true);
		this.mahmEntries.get(0).setLabel(context.getString(R.string.error_parsing));
		this.mahmEntries.get(0).setMessage(msg);
	}

	/**
	 * The message text becomes the first entry's label, while the inner message becomes its
	 * message.
	 */
	private void setMessage(String message) {
		this.mahmEntries.get(0).setLabel(message);
	}

	private void setInnerMessage(String message) {
		this.mahmEntries.get(0).setMessage(message);
	}

}

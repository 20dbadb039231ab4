/*
 * Downloads the control-memory XML from the host address stored in preferences, parses it with
 * MACMEntryHandler and returns the handler's flat list of display entries. Exceptions while
 * fetching or parsing are caught: a failed connection becomes a single ERROR entry, and an HTTP
 * error reply is parsed from its error body instead. getGPUEntries and IsLinked report what the
 * last successful parse stored, so they are meaningful only after getEntries.
 */
package com.telvevel.afterburner.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvevel.afterburner.MACMEntryView;
import com.telvevel.afterburner.R;
import com.telvevel.afterburner.RequestAuthenticator;

import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MACMEntryFetcher {
	// Resolves every external entity to empty content
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	private boolean isLinked;
	
	private SharedPreferences sp = null;
	private java.util.ArrayList<MACMGPUEntry> gpuEntries = null;
	private final MACMEntryView context;
	
	private String query; 

	public MACMEntryFetcher(Context context, int gpuIndex) {
		this.context = (MACMEntryView) context;
		sp = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		// The URL is fixed at construction, so a host address changed later in preferences only
		// takes effect for a new fetcher.
		query = "http://" + sp.getString("hostAddress", "192.168.1.2:82") + "/macm";
	}
	
	public java.util.ArrayList<MACMEntry> getEntries() {

		java.util.ArrayList<MACMEntry> results;

		try {
			// Authenticator.setDefault is process-wide, so it is set again on every call with the
			// current key from preferences.
			Authenticator.setDefault(new RequestAuthenticator(sp.getString("hostKey", "YOUR_HOST_KEY")));
			
			final URL url = new URL(query);
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			try {
				// Both timeouts are in milliseconds; a connect or read stalled for six seconds
				// throws and lands in the catch below.
				conn.setConnectTimeout(6000);
				conn.setReadTimeout(6000);
				
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setEntityResolver(NO_EXTERNAL_ENTITIES);
				
				MACMEntryHandler handler = new MACMEntryHandler(context);
				xr.setContentHandler(handler);
				
				xr.parse(new InputSource(conn.getInputStream()));
				
				// These fields change only on a successful parse, and gpuEntries becomes null when
				// the handler recorded an error; after a failure they keep the last values (null
				// and false before any success).
				isLinked = handler.IsLinked();
				results = handler.getEntries();		
				gpuEntries = handler.getGPUEntries();
				
			} catch (Exception e) {
				// getResponseCode returns -1 when the reply is not valid HTTP, which yields one
				// ERROR entry; if getResponseCode itself throws, the outer catch builds the entry
				// instead.
				if (conn.getResponseCode() < 0) {					
					MACMEntry entry = new MACMEntry();
					entry.setType(MACMEntry.EntryType.ERROR);
					
					if (e.getCause() != null) {
						entry.setLabel(context.getString(R.string.no_connection) + ": " + e.getCause().toString());
					} else {
						entry.setLabel(context.getString(R.string.no_connection));
					}
					entry.setMessage(e.getMessage());
					
					results = new ArrayList<MACMEntry>();
					results.add(entry);
					
				} else {
					// Otherwise the server sent an error status, and its body is parsed with a
					// fresh handler; isLinked and gpuEntries are left unchanged in this branch.
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					xr.setEntityResolver(NO_EXTERNAL_ENTITIES);
					
					MACMEntryHandler handler = new MACMEntryHandler(context);
					xr.setContentHandler(handler);
					
					xr.parse(new InputSource(conn.getErrorStream()));
					results = handler.getEntries();
															
					// Only 503 gets extra handling: the dialog is posted with runOnUiThread so it
					// is shown on the UI thread whichever thread runs the fetch.
					switch (conn.getResponseCode()) {
					case HttpURLConnection.HTTP_UNAVAILABLE:
						context.runOnUiThread(new Runnable(){  
							
						    public void run(){
						    	context.showDialog(MACMEntryView.DIALOG_START_AFTERBURNER);
						    }
						});						
					}
				}
			} finally {
					conn.disconnect();
			}
		} catch(Exception e) {				
			// Reached when building the URL, opening the connection, reading the status or parsing
			// the error body fails; unlike the inner branch, the label carries no cause.
			MACMEntry entry = new MACMEntry();
			entry.setType(MACMEntry.EntryType.ERROR);
			entry.setLabel(context.getString(R.string.no_connection));
			entry.setMessage(e.getMessage());
			
			results = new ArrayList<MACMEntry>();
			results.add(entry);
		}
		return results;
	}
	
	public java.util.ArrayList<MACMGPUEntry> getGPUEntries() {
		return gpuEntries;
	}
	
	public boolean IsLinked() {
		return isLinked;
	}
}

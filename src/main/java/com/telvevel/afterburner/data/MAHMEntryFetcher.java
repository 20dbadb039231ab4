/*
 * Fetches hardware-monitor readings over HTTP and turns them into a list of MAHMEntry objects. The
 * constructor builds the request URL from the host address in shared preferences, and getEntries
 * installs an authenticator holding the stored host key, then parses the response XML with
 * MAHMEntryHandler. When the request fails, the result is either one error entry built here or the
 * entries the server reports in its error body. A 503 response also opens the start dialog on the
 * hosting activity.
 */
package com.telvevel.afterburner.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvevel.afterburner.MAHMEntryView;
import com.telvevel.afterburner.R;
import com.telvevel.afterburner.RequestAuthenticator;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MAHMEntryFetcher{

	private final MAHMEntryView context;
	private String query;
	
	private SharedPreferences sp = null; 

	public MAHMEntryFetcher (Context context){
		// The context must be a MAHMEntryView; any other Context makes this cast throw
		// ClassCastException.
		this.context = (MAHMEntryView) context;
		sp = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		// The URL is fixed once, here, so a host address changed in preferences later only takes
		// effect in a new fetcher.
		query = "http://" + sp.getString("hostAddress", "192.168.1.2:82") + "/mahm";
	}

	// keeps the parser from resolving external entities, where the parser allows it
	private static void disableExternalEntities(XMLReader xr) {
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignored) {
			// parser does not support switching these features
		}
	}

	public ArrayList<MAHMEntry> getEntries() {
		ArrayList<MAHMEntry> results;
		MAHMEntry entry;
		try{

			// Authenticator.setDefault is process-wide, so each call replaces the default with one
			// that holds the host key currently stored.
			Authenticator.setDefault(new RequestAuthenticator(sp.getString("hostKey", "YOUR_HOST_KEY")));

			URL url = new URL(query);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try{
				// Connecting and reading each give up after 5000 ms, and the resulting exception
				// lands in the catch below.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				disableExternalEntities(xr);
				MAHMEntryHandler handler = new MAHMEntryHandler(context);
				xr.setContentHandler(handler);
				// For an HTTP error status, getInputStream throws, so failures reported by the
				// server also reach the catch below.
				xr.parse(new InputSource(conn.getInputStream()));

				results = handler.getEntries();
			}
			catch (Exception e)
			{
				//a negative response code means there was no valid HTTP response
				if(conn.getResponseCode()<0)
				{
					// The label appends the cause's text when the exception has a cause, and the
					// message keeps the exception's own message.
					entry = new MAHMEntry();
					entry.setIsError(true);
					if (e.getCause() != null)
						entry.setLabel(context.getString(R.string.no_connection) + ": " + e.getCause().toString());
					else 
						entry.setLabel(context.getString(R.string.no_connection));
					entry.setMessage(e.getMessage());
					results = new ArrayList<MAHMEntry>();
					results.add(entry);					
				}
				else
				{
					//the server describes the error as xml in the error stream
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					disableExternalEntities(xr);
					MAHMEntryHandler handler = new MAHMEntryHandler(context);
					xr.setContentHandler(handler);
					// A fresh handler reads the server's error body, so the result is only what
					// that XML describes.
					xr.parse(new InputSource(conn.getErrorStream()));

					results = handler.getEntries();
					switch(conn.getResponseCode()){
						case HttpURLConnection.HTTP_UNAVAILABLE:
							// showDialog is posted through runOnUiThread so that it runs on the
							// activity's UI thread whatever thread called getEntries.
							context.runOnUiThread(new Runnable () {
									public void run() {
										context.showDialog(MAHMEntryView.DIALOG_START_AFTERBURNER);
									}
								});
						break;
					}
				}
			}
			finally{
				// Runs on both the success path and the error path, after the error stream has
				// been parsed.
				conn.disconnect();
			}
		}catch (Exception e){
			// Catches anything thrown outside the parse step, such as a malformed URL or a failure
			// inside the inner catch, and returns a single error entry with no cause text.
			entry = new MAHMEntry();
			entry.setIsError(true);
			entry.setLabel(context.getString(R.string.no_connection));
			entry.setMessage(e.getMessage());
			results = new ArrayList<MAHMEntry>();
			results.add(entry);		
		}

		return results;
	}

}

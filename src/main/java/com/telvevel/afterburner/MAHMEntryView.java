/*
 * Shows a list of monitoring entries fetched from a host over the network, refreshed on a timer,
 * and can ask that host to run its launch request. loadEntries starts a worker thread that stores
 * the fetched list in m_mahmEntries and signals handler. handler binds a new adapter on the UI
 * thread and, while not paused, posts mAutoRefreshTask after refreshRate milliseconds, which calls
 * loadEntries again. onResume starts this cycle and onPause stops it. launchAfterburner sends an
 * HTTP request on its own thread and reports through monitorHandler, which then reloads the list.
 */
package com.telvevel.afterburner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.afterburner.data.MAHMEntry;
import com.telvevel.afterburner.data.MAHMEntryFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MAHMEntryView extends ListActivity {
	/**
	 * Id of the one dialog onCreateDialog builds; any other id yields null.
	 */
	public static final int DIALOG_START_AFTERBURNER = 0;

	/**
	 * Default shared preferences, read for the refresh interval in onCreate and for host address
	 * and key in LaunchOnHostPC.
	 */
	private SharedPreferences sp = null;
	private MAHMEntryAdapter m_adapter;

	/**
	 * Replaced as a whole by the fetch thread; handler treats a null value here as a failed
	 * connection.
	 */
	private List<MAHMEntry> m_mahmEntries = null;
	private ProgressDialog progressDialog = null;
	/**
	 * True while the next load should show a progress dialog; handler clears it after the first
	 * reply and the reload menu item sets it again.
	 */
	private boolean showDialog = true;

	/**
	 * Milliseconds between a finished load and the next auto-refresh, parsed once in onCreate from
	 * the string preference refreshInterval (default 5000, five seconds).
	 */
	private int refreshRate;
	private TextView empty;
	private ListView listView = null;
	/**
	 * First visible row, saved before each auto-refresh so handler can scroll back to it after
	 * setting the new adapter.
	 */
	private int indexCurRow = 0;
	/**
	 * True between onPause and onResume; stops handler from posting another refresh when a fetch
	 * finishes after the activity paused.
	 */
	private boolean paused = false;
	
	@Override
	public void onStop() {
		super.onStop();
		// Dismisses any open progress dialog and drops the reference, so a later handler message
		// finds null and skips dismissal.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mahm_entry_view);

		m_mahmEntries = new ArrayList<MAHMEntry>();

		empty = (TextView) this.findViewById(R.id.empty);
		
		listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The empty view also carries the status texts set by loadEntries and handler, such as no
		// network or no connection.
		listView.setEmptyView(empty);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// parseInt throws NumberFormatException if the stored value is not a plain integer.
		refreshRate = Integer.parseInt(sp.getString("refreshInterval",
				"5000"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_monitor, menu);
		return true;
	}
	
	// This method is called once the menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_monitor_returnToMain:
			finish();
			break;
		case R.id.menu_monitor_reload:
			// Reload forces the progress dialog and cancels the pending auto-refresh before
			// starting its own fetch, so the cycle restarts from this load.
			showDialog = true;
			handler.removeCallbacks(mAutoRefreshTask);
			loadEntries();
			break;
		case R.id.menu_monitor_overclock:
            startActivity(new Intent(getApplicationContext(), MACMEntryView.class));
            // Finishing after starting the other screen takes this one off the back stack.
            finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		paused = true;
		// Removing the pending task stops refreshing while hidden; a fetch already running still
		// reaches handler, where paused blocks rescheduling.
		handler.removeCallbacks(mAutoRefreshTask);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Clearing any leftover task before loading avoids an extra queued refresh alongside the
		// one this load will post.
		handler.removeCallbacks(mAutoRefreshTask);
		loadEntries();
	}

	// Create the confirmation dialog for launching Afterburner on the host.
	// Unknown ids get no dialog (null).
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;

		switch (id) {
		case DIALOG_START_AFTERBURNER:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.start_afterburner_confirmation);
			builder.setCancelable(false);
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// removeDialog discards the cached dialog so the next request builds
							// it anew.
							removeDialog(DIALOG_START_AFTERBURNER);
							launchAfterburner();
						}
					});
			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining cancels the pending auto-refresh, which halts the cycle
							// until reload, resume or a launch reply starts another load.
							handler.removeCallbacks(mAutoRefreshTask);
							removeDialog(DIALOG_START_AFTERBURNER);
						}
					});
			alert = builder.create();
			break;
		}
		return alert;
	}

	// Handler that dismisses the progress dialog, fills the list with the
	// fetched entries (or shows the 'no connection' message) and, unless the
	// activity is paused, schedules the next refresh.
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Dismisses only on loads that set showDialog; later auto-refreshes never opened a
			// dialog.
			if (showDialog) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showDialog = false;
			}

			// A null list skips rescheduling, so auto-refresh stops after a failed fetch until a
			// reload or resume.
			if (m_mahmEntries == null) {
				empty.setText(R.string.no_connection);
			} else {
				// A new adapter is built for each fetch rather than updating the old one.
				m_adapter = new MAHMEntryAdapter(MAHMEntryView.this,
						m_mahmEntries);
				setListAdapter(m_adapter);
				if (!paused) {
					postDelayed(mAutoRefreshTask, refreshRate);
				}
			}

			// Restores the row saved by mAutoRefreshTask; indexCurRow stays 0 until the first
			// auto-refresh, and a manual reload reuses the last saved row.
			listView.setSelectionFromTop(indexCurRow, 0);
		}
	};

	private Runnable mAutoRefreshTask = new Runnable() {
		public void run() { 
            // Runs on the UI thread through handler.postDelayed, so reading the list position here
            // is allowed.
            indexCurRow = listView.getFirstVisiblePosition();
			loadEntries();
		}
	};

	// Dismisses the launch progress dialog, shows the host's reply and
	// reloads the entries.
	private final Handler monitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// progressDialog here is the one opened by launchAfterburner.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// RESPONSE is absent when the host reply was null or empty, so no toast appears.
			String bundleResult = msg.getData().getString("RESPONSE");
			if (bundleResult != null) {
				Toast.makeText(getApplicationContext(), bundleResult,
						Toast.LENGTH_SHORT).show();
			}

			// Reloads so the list reflects the host after the launch request.
			loadEntries();
		}
	};

	// This method takes care of getting that data from the network
	// on a background thread.
	private void loadEntries() {
		// With no connected network no thread starts and nothing is scheduled, so auto-refresh
		// stops until a resume or reload.
		if (isNetworkAvailable()) {
			empty.setText("");

			// The fetcher is built on the UI thread with this activity as context; only getEntries
			// runs on the worker thread.
			final MAHMEntryFetcher fetcher = new MAHMEntryFetcher(this);

			if (showDialog) {
				// Indeterminate and not cancelable, so it stays until handler dismisses it.
				progressDialog = ProgressDialog.show(this, this.getResources()
						.getString(R.string.please_wait), this.getResources()
						.getString(R.string.retreiving_data), true, false);
			}

			// Thread to retrieve data...
			new Thread() {
				public void run() {
					// Written from the worker thread; handler reads the field once the message
					// arrives.
					m_mahmEntries = fetcher.getEntries();
					// The message carries no data; it only moves the follow-up work onto the UI
					// thread.
					handler.sendEmptyMessage(0);
				}
			}.start();
		} else {
			empty.setText(R.string.no_network);
		}
	}

	// Use ConnectivityManager to see if we have a network connection.
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			// Returns true as soon as any network reports CONNECTED; a missing service or null
			// array gives false.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	// Asks the host PC to start Afterburner and reports its reply
	private void launchAfterburner() {
		// Opened on the UI thread before the worker starts; monitorHandler dismisses it when the
		// reply comes back.
		progressDialog = ProgressDialog.show(this, this.getResources()
				.getString(R.string.please_wait), this.getResources().getString(
				R.string.launching_afterburner), true, false);

		new Thread() {
			public void run() {
				if (isNetworkAvailable()) {
					String response = LaunchOnHostPC();

					// A null or empty reply sends a bare message, so monitorHandler reloads
					// without a toast.
					if (response == null || response.equals("")) {
						monitorHandler.sendEmptyMessage(0);
					} else {
						Message message = monitorHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("RESPONSE", response);
						message.setData(bundle);
						monitorHandler.sendMessage(message);
					}
				} else {
					// Toasts must be shown from the UI thread, hence runOnUiThread from this
					// worker.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(),
									R.string.no_network, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	// REST call
	private String LaunchOnHostPC() {
		// Holds the error text from the body-parse or ClientProtocolException catch paths; the
		// other paths return directly.
		String text = "";

		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		// Connect and read timeouts of 5000 ms each bound how long the worker thread can block.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);

		DefaultHttpClient httpclient = new DefaultHttpClient(params);

		// Basic credentials for any host and port: a fixed user name and the key from the hostKey
		// preference.
		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials("MSIAfterburner", sp
						.getString("hostKey", "YOUR_HOST_KEY")));

		// URL is the hostAddress preference (host:port) followed by the /launchafterburner path.
		HttpGet httpget = new HttpGet("http://"
				+ sp.getString("hostAddress", "192.168.1.2:82")
				+ "/launchafterburner");

		HttpResponse response = null;

		try {
			response = httpclient.execute(httpget);
			// A non-200 status returns the reason phrase, which launchAfterburner shows as the
			// toast text.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return response.getStatusLine().getReasonPhrase();
			} else {
				try {
					// On success the thread waits three seconds before reading the body; an
					// interrupt just ends the wait early.
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
				}
			}

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				String result = sb.toString();

				// Parse the xml
				String lookFor = "<message>";
				// For a body "<r><message>Started</message></r>", start is 3 + 9 = 12 and end is
				// 19, giving "Started"; if a tag is missing, substring throws and the inner catch
				// makes the exception message the result.
				int start = result.indexOf(lookFor) + lookFor.length();
				String lookFor2 = "</message>";
				int end = result.indexOf(lookFor2);
				result = result.substring(start, end);

				return result;
			} catch (Exception e) {
				text = e.getMessage();
			}

		} catch (ClientProtocolException e) {
			text = e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			// Runs on every path, including the early returns, so the connection manager is always
			// shut down.
			httpclient.getConnectionManager().shutdown();
		}

		return text;
	}

	/**
	 * Adapter over the entry list it was given; the context argument is not stored, and views come
	 * from the activity's inflater.
	 */
	private class MAHMEntryAdapter extends BaseAdapter {
		private List<MAHMEntry> items;

		public MAHMEntryAdapter(Context context, List<MAHMEntry> items) {
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// debug is fixed true, so non-error entries take the text layout and fill data and
			// units.
			boolean debug = true;
			
			// Inflate the view based on the entry item
			MAHMEntry mahmEntry = items.get(position);
			// Inflate the view based on the type of entry we are looking at...
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Error entries get the error-message layout; all others get the text layout.
				if (mahmEntry.getIsError()) {
					v = vi.inflate(R.layout.error_message_item, null);
				} else if (debug) {
					v = vi.inflate(R.layout.mahm_entry_item_text, null);
				} else {
					v = vi.inflate(R.layout.mahm_entry_item_text, null);
				}
			}

			// Fill the view for the item
			if (mahmEntry != null) {
				TextView label;
				TextView message;
				TextView data;
				TextView units;
				
				// Fill in the label field no matter what the type of entry 
				// we are looking at
				label = (TextView) v.findViewById(R.id.label);
				// Null checks let one fill routine serve both layouts, which hold different views.
				if (label != null) {
					label.setText(mahmEntry.getLabel());
				}

				// Add the different data items based on the type of entry 
				// we are looking at
				if (mahmEntry.getIsError()) {
					message = (TextView) v.findViewById(R.id.message);
					if (message != null) {
						message.setText(mahmEntry.getMessage());
					}
				} else if (debug) {
					data = (TextView) v.findViewById(R.id.data);
					if (data != null) {
						try {
							// Formats the value with the entry's recommended pattern; if
							// formatting throws, for example on a bad pattern, the plain
							// Float.toString value is shown.
							data.setText(String.format(mahmEntry.getRecommendedFormat(),
								Float.valueOf(mahmEntry.getData())));
						} catch (Exception e) {
							data.setText(Float.toString(mahmEntry.getData()));
						}
					}
					
					units = (TextView) v.findViewById(R.id.units);
					if (units != null) {
						units.setText(mahmEntry.getUnits());
					}
				}
			}

			return v;
		}
	}
}

/*
 * Shows the GPU tuning entries fetched from a remote host as a list, lets the user change them,
 * and sends the changes back over HTTP. onResume calls loadEntries, which runs the fetcher on a
 * worker thread; `handler` then builds a MACMEntryAdapter over the fetched list on the UI thread.
 * Sliders, the value dialog and the fan auto toggle all edit that same list through the adapter
 * and mark entries dirty. The four network actions (apply, profile, reset, launch) share one
 * pattern: a progress dialog, a worker thread, a network check, and a Commit/Launch method that
 * returns text. `ocHandler` shows that text as a toast and reloads the list, so the screen always
 * ends on fresh host data.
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
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telvevel.afterburner.data.MACMEntry;
import com.telvevel.afterburner.data.MACMEntryFetcher;
import com.telvevel.afterburner.data.MACMGPUEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MACMEntryView extends ListActivity
{
	/**
	 * Dialog ids for showDialog and onCreateDialog. Each button handler calls removeDialog, so the
	 * next showDialog builds the dialog again instead of reusing a cached one with stale content.
	 */
	static final int DIALOG_ENTER_NEWVAL_ID = 0;
	static final int DIALOG_SELECT_PROFILE = 1;
	static final int DIALOG_RESET_DEFAULTS = 2;
	public static final int DIALOG_START_AFTERBURNER = 3;
	
	/**
	 * Entry index of the fan speed row. CommitChanges, setItemValue and getView compare
	 * getEntryIndex against it to handle the fan auto flag.
	 */
	static final int fanEntryLocation = 3;
	
	private MACMEntryAdapter m_adapter;
	private SharedPreferences sp = null;
	/**
	 * Filled by the loader thread and read by the adapter and CommitChanges. It stays null only
	 * when the fetcher returns null, and the apply, profile and reset actions then do nothing.
	 */
	private List<MACMEntry> m_macmEntries = null;
	/**
	 * Indexed by MACMEntry.getGPUIndex; holds the per-GPU fan flags read and written by the fan
	 * toggle and setItemValue.
	 */
	private List<MACMGPUEntry> m_macmGPUEntries = null;
	private ProgressDialog progressDialog = null;
	private TextView empty;
	/**
	 * Set from the fetcher. When true, setItemValue keeps core and shader clocks in proportion.
	 */
	private boolean isLinked;
	
	/**
	 * Adapter position of the row whose value button was last clicked; it stays -1 until the first
	 * click.
	 */
	private int selectedEntry = -1;

	// the enumeration for different view types
	private enum ViewType
	{
		UNKNOWN(0), LABEL(1), MINIMUM(2), SLIDER(3), MAXIMUM(4), EDITVIEW(5);

		private int value;

		private ViewType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	};

	@Override 
	public void onStop()
	{
		super.onStop();
		// The dialog is nulled as well as dismissed, so the handlers' null checks skip it if a
		// worker thread finishes after the activity stops.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.macm_entry_view);

		// Start with empty lists so the adapter and commit code have non-null lists before the
		// first fetch completes.
		m_macmEntries = new ArrayList<MACMEntry>();
		m_macmGPUEntries = new ArrayList<MACMGPUEntry>();

		empty = (TextView)findViewById(R.id.empty);
		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The empty view also carries the no-network and no-connection messages set by loadEntries
		// and `handler`.
		lv.setEmptyView(empty);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_overclock, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch (item.getItemId()) 
		{
			case R.id.menu_overclock_returnToMain:
				this.finish();			
				break;
			case R.id.menu_overclock_reload:
				loadEntries();
				break;
			case R.id.menu_overclock_monitor:
				Intent intent = new Intent(getApplicationContext(), MAHMEntryView.class);
				startActivity(intent);
				// This screen closes after starting the monitor screen, so Back does not return
				// here.
				finish();
				break;
			case R.id.menu_overclock_reset:
				showDialog(DIALOG_RESET_DEFAULTS);
				break;
			case R.id.menu_overclock_profiles:
				showDialog(DIALOG_SELECT_PROFILE);
				break;
			case R.id.menu_overclock_apply:
				applyOverclock();
				break;
			default: 
				ret = super.onOptionsItemSelected(item);
				break;
		}        
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Stays null for an unknown id, or when the selected entry is null, and null is returned.
		AlertDialog alert = null;
		AlertDialog.Builder builder;
		
		View v;

		switch (id) 
		{
			case DIALOG_ENTER_NEWVAL_ID:
			{
				// Reads selectedEntry when the dialog is created. This works because each button
				// calls removeDialog, so the dialog is rebuilt for every click.
				MACMEntry me = (MACMEntry) getListAdapter().getItem(selectedEntry);
				
				if (me != null)
				{
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.macm_entry_item_dialog, null);

					TextView txtMin = (TextView)v.findViewById(R.id.minimum);
					txtMin.setText(getString(R.string.min) + ": " + Integer.toString(me.getMinimum()));
					
					final EditText txtCur = (EditText)v.findViewById(R.id.current);
					txtCur.setText(Integer.toString(me.getCurrent()));
					
					TextView txtMax = (TextView)v.findViewById(R.id.maximum);
					txtMax.setText(getString(R.string.max) + ": " + Integer.toString(me.getMaximum()));
					
					builder = new AlertDialog.Builder(this);
					builder.setTitle(me.getLabel());
					builder.setCancelable(false);
					builder.setView(v);
					builder.setPositiveButton("OK", 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// Input that is not a number is ignored, and setItemValue also ignores
							// values outside the entry's range; in both cases the dialog closes
							// with the value unchanged.
							try
							{
								// fromSeekBar is false because the typed number is absolute, not
								// an offset from the minimum.
								m_adapter.setItemValue(selectedEntry,
										Integer.parseInt(txtCur.getText().toString()), false, false);
							} catch (NumberFormatException ex) { };
							removeDialog(DIALOG_ENTER_NEWVAL_ID);
							m_adapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							removeDialog(DIALOG_ENTER_NEWVAL_ID);
						}			
					});
					alert = builder.create();
				}
				break;
			}
			case DIALOG_SELECT_PROFILE:
			{				
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.macm_profiles_dialog, null);
				
				final Spinner spinner = (Spinner)v.findViewById(R.id.spinner_profiles);
			    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
			    		R.array.profiles, android.R.layout.simple_spinner_item);
			    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    spinner.setAdapter(adapter);
				
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.apply_profile);
				builder.setCancelable(true);
				builder.setView(v);
				builder.setPositiveButton("OK", 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						removeDialog(DIALOG_SELECT_PROFILE);
						// The spinner position is zero-based but the host receives one-based
						// numbers: the first item, position 0, is sent as profile 1.
						applyProfile(spinner.getSelectedItemPosition() + 1);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						removeDialog(DIALOG_SELECT_PROFILE);
					}			 
				});
				alert = builder.create();
				
				break;
			}
			case DIALOG_RESET_DEFAULTS:
			{
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_confirmation);
				builder.setCancelable(false);
				builder.setPositiveButton("YES", 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						removeDialog(DIALOG_RESET_DEFAULTS);
						// The -1 is sent unchanged as the gpu form field by CommitReset.
						applyReset(-1);
					}
				});
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						removeDialog(DIALOG_RESET_DEFAULTS);
					}				
				});
				alert = builder.create();
				break;
			}
			case DIALOG_START_AFTERBURNER:
			{
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.start_afterburner_confirmation);
				builder.setCancelable(false);
				builder.setPositiveButton("YES", 
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						removeDialog(DIALOG_START_AFTERBURNER);
						launchAfterburner();
					}
				});
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						removeDialog(DIALOG_START_AFTERBURNER);
					}				
				});
				alert = builder.create();
			}
		}
		return alert;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The toggle's tag is the row tag "gpuIndex:entryIndex" copied in getView; for example "1:3"
	 * selects GPU 1, entry 3. The matching row is marked dirty even though its number did not
	 * change, so CommitChanges includes it. A checked toggle sets the GPU's fan flag so that
	 * CommitChanges sends "auto" instead of the number.
	 */
	OnClickListener OnFanAutoClick = new OnClickListener()
	{
		public void onClick(View v)
		{
			ToggleButton btn = (ToggleButton)v;
			String tag = (String)v.getTag();
			
			String[] parsedTags = tag.split(":");
			int gpuIndex = Integer.parseInt(parsedTags[0]);
			int entryIndex = Integer.parseInt(parsedTags[1]);
			
			MACMGPUEntry gpu = m_macmGPUEntries.get(gpuIndex);
			int entryPosition = m_adapter.getPositionByIndexes(gpuIndex, entryIndex);
			m_adapter.items.get(entryPosition).setIsDirty(true);
			if (btn.isChecked())
			{
				btn.setTextColor(Color.rgb(0, 240, 0));
				gpu.setFanFlagsCurByString("AUTO");
			}
			else
			{
				btn.setTextColor(Color.LTGRAY);
				gpu.setFanFlagsCurByString("");
			}
		}	
	};
	
	OnClickListener OnCurrentValueClick = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// The button's tag holds its adapter position, set in getView.
			selectedEntry = Integer.parseInt(v.getTag().toString());
			showDialog(DIALOG_ENTER_NEWVAL_ID);
		}
	};

	/**
	 * Slider progress is an offset from the entry's minimum, and setItemValue with fromSeekBar
	 * true adds the minimum back. For example, minimum 300 and progress 50 give a value of 350.
	 */
	OnSeekBarChangeListener OnSeekBarProgress = new OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
		{
			int index = Integer.parseInt(s.getTag().toString());
			MACMEntry macmEntry = (MACMEntry)m_adapter.getItem(index);

			// getView calls setProgress when it binds a row; that callback has fromUser false, so
			// binding never changes or dirties an entry.
			if (fromUser)
			{
				m_adapter.setItemValue(index, s.getProgress(), true, false);
				
				View p = (View)s.getParent();
				// The text view id is the slider id minus SLIDER (3) plus EDITVIEW (5), so a
				// slider with id 103 maps to view 105.
				int edittextId = s.getId() - ViewType.SLIDER.getValue() + ViewType.EDITVIEW.getValue();
				TextView child = (TextView)p.findViewById(edittextId);
				// Shows getCurrent after the update rather than the raw progress, so a rejected
				// value leaves the old number visible.
				child.setText(Integer.toString(macmEntry.getCurrent()));
			}
		}

		public void onStartTrackingTouch(SeekBar s)
		{

		}

		public void onStopTrackingTouch(SeekBar s)
		{
			// Redraws the list once, on release, so any linked partner row that setItemValue
			// changed also shows its new value.
			m_adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads each time the activity comes to the front, which includes the first start right
		// after onCreate.
		loadEntries();
	}

	private void loadEntries()
	{
		if (isNetworkAvailable())
		{
			// Clears any earlier no-network text before the fetch.
			empty.setText("");

			final MACMEntryFetcher fetcher = new MACMEntryFetcher(this, 0);

			progressDialog = ProgressDialog.show(MACMEntryView.this,
					getResources().getString(R.string.please_wait),
					getResources().getString(R.string.retreiving_data), true, false);
			// The fetch runs off the UI thread. The fields are written here and read only by
			// `handler`, after the message below is delivered on the UI thread.
			new Thread() 
			{
				public void run() 
				{
					m_macmEntries = fetcher.getEntries();
					m_macmGPUEntries = fetcher.getGPUEntries();
					isLinked = fetcher.IsLinked();

					handler.sendEmptyMessage(0);
				}
			}.start();
		}
		else
		{
			empty.setText(R.string.no_network);
		}
	}

	/**
	 * Runs on the UI thread that created it. A null entry list from the fetcher is shown as a
	 * connection failure; otherwise a new adapter is built over the fetched list and replaces the
	 * old one.
	 */
	private final Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (progressDialog != null)
				progressDialog.dismiss();

			if (m_macmEntries == null)
				empty.setText(R.string.no_connection);				
			else
			{
				m_adapter = new MACMEntryAdapter(MACMEntryView.this, m_macmEntries);
				setListAdapter(m_adapter);			
			}					
		}
	};

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the
	 * connectivity service or its network list is unavailable.
	 */
	private boolean isNetworkAvailable()
	{
		boolean networkAvailable = false;
		ConnectivityManager connectivity = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) 
			{
				for (int i = 0; i < info.length; i++) 
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						networkAvailable = true;
						break;
					}
				}
			}
		}

		return networkAvailable;
	}

	private void applyOverclock()
	{
		if (m_macmEntries != null)
		{
			progressDialog = ProgressDialog.show(MACMEntryView.this,
					getResources().getString(R.string.please_wait),
					getResources().getString(R.string.sending_changes), true, false);
			new Thread() 
			{
				public void run() 
				{
					// The network check runs on the worker thread, so the toast is posted with
					// runOnUiThread. This branch sends no ocHandler message, so the list is not
					// reloaded.
					if (!isNetworkAvailable())
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (progressDialog != null)
									progressDialog.dismiss();
								Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
							}
						});
					}
					else
					{
						String response = CommitChanges();
						// Non-empty text goes to ocHandler under the key RESPONSE to be shown as a
						// toast; otherwise an empty message still makes ocHandler dismiss the
						// progress dialog and reload.
						if ((response != null) && (response != ""))
						{
							Message message = ocHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("RESPONSE", response);
							message.setData(bundle);
							ocHandler.sendMessage(message);
						}
						else
						{
							ocHandler.sendEmptyMessage(0);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Posts only dirty entries as form fields. Each key is the tag at the entry's index in the tag
	 * array followed by its GPU index, so a coreClock entry on GPU 1 posts as coreClock1. The
	 * value is current × divisor, so current 50 with divisor 10 sends "500". A fan row whose GPU
	 * fan flag is 1 sends "auto" instead. Returns the host's message text, the HTTP reason phrase,
	 * or an exception message.
	 */
	private String CommitChanges()
	{
		String[] entryTags = getApplicationContext().getResources().getStringArray(R.array.macm_gpuentry_item_tag);
		HttpResponse response;

		HttpParams my_httpParams = new BasicHttpParams();
		my_httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		// Connect and read timeouts are both 8 seconds.
		HttpConnectionParams.setConnectionTimeout(my_httpParams, 8000);
		HttpConnectionParams.setSoTimeout(my_httpParams, 8000);

		DefaultHttpClient httpclient = new DefaultHttpClient(my_httpParams);
		// The same basic credentials, taken from the hostKey preference, are offered for any host
		// and port.
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials("MSIAfterburner", sp.getString("hostKey", "HOST_KEY_PLACEHOLDER")));

		// The target host and port come from the hostAddress preference.
		HttpPost httppost = new HttpPost("http://" + sp.getString("hostAddress", "192.168.1.2:82") + "/setmacm");
		try 
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			for (int i = 0; i < m_macmEntries.size(); i++)
			{
				MACMEntry me = m_macmEntries.get(i);
				if (me.getIsDirty())
				{
					if ((me.getEntryIndex() == fanEntryLocation) &&	m_macmGPUEntries.get(me.getGPUIndex()).getFanFlagsCur() == 1)
					{
						nameValuePairs.add(new BasicNameValuePair(entryTags[me.getEntryIndex()] + Integer.toString(me.getGPUIndex()), 
								"auto"));
					}
					else
					{
						nameValuePairs.add(new BasicNameValuePair(entryTags[me.getEntryIndex()] + Integer.toString(me.getGPUIndex()), 
								Integer.toString(me.getCurrent() * me.getDivisor())));
					}
				}
			}

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			response = httpclient.execute(httppost);
			// A non-200 status returns its reason phrase, which ocHandler shows as the toast.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return response.getStatusLine().getReasonPhrase();
			}

			try 
			{
				// Waits 2 seconds before reading the body; an interrupt only cuts the wait short.
				Thread.sleep(2000);
			} catch (InterruptedException ex) { };

			try 
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) 
				{
					sb.append(line + NL);
				}
				in.close();

				String document = sb.toString();
				String startTag = "<message>";
				String endTag = "</message>";
				// Returns the text between the first <message> and </message>. For
				// "<r><message>Done</message></r>", startIndex lands just after the opening tag
				// and the result is "Done". If either tag is missing, substring throws and the
				// catch below returns the exception's message instead.
				int startIndex = document.indexOf(startTag) + startTag.length();
				int endIndex = document.indexOf(endTag);

				String messageText = document.substring(startIndex, endIndex);

				return messageText;
			} 
			catch (Exception e) 
			{
				return e.getMessage();
			}
		} 
		catch (ClientProtocolException e) 
		{ 
			return e.getMessage();
		} 
		catch (IOException e) 
		{ 
			return e.getMessage();
		} 
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			// Each call builds its own client, so its connection manager is shut down on every
			// path, including the early returns.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same worker pattern as applyOverclock, but it posts the chosen profile number through
	 * CommitProfile.
	 */
	private void applyProfile(final int index)
	{
		if (m_macmEntries != null)
		{
			progressDialog = ProgressDialog.show(MACMEntryView.this,
					getResources().getString(R.string.please_wait),
					getResources().getString(R.string.sending_changes), true, false);
			new Thread() 
			{
				public void run() 
				{
					if (!isNetworkAvailable())
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (progressDialog != null)
									progressDialog.dismiss();
								Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
							}
						});
					}
					else
					{
						String response = CommitProfile(index);
						if ((response != null) && (response != ""))
						{
							Message message = ocHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("RESPONSE", response);
							message.setData(bundle);
							ocHandler.sendMessage(message);
						}
						else
						{
							ocHandler.sendEmptyMessage(0);
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Same request, timeouts, 2 second wait and message parsing as CommitChanges, posted to
	 * /applyprofile with a single profile field.
	 */
	private String CommitProfile(int index)
	{
		HttpResponse response;

		HttpParams my_httpParams = new BasicHttpParams();
		my_httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(my_httpParams, 8000);
		HttpConnectionParams.setSoTimeout(my_httpParams, 8000);

		DefaultHttpClient httpclient = new DefaultHttpClient(my_httpParams);
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials("MSIAfterburner", sp.getString("hostKey", "HOST_KEY_PLACEHOLDER")));

		HttpPost httppost = new HttpPost("http://" + sp.getString("hostAddress", "192.168.1.2:82") + "/applyprofile");
		try 
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("profile", Integer.toString(index)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return response.getStatusLine().getReasonPhrase();
			}

			try 
			{
				Thread.sleep(2000);
			} catch (InterruptedException ex) { };

			try 
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) 
				{
					sb.append(line + NL);
				}
				in.close();

				String document = sb.toString();
				String startTag = "<message>";
				String endTag = "</message>";
				int startIndex = document.indexOf(startTag) + startTag.length();
				int endIndex = document.indexOf(endTag);

				String messageText = document.substring(startIndex, endIndex);

				return messageText;
			} 
			catch (Exception e) 
			{
				return e.getMessage();
			}
		} 
		catch (ClientProtocolException e) 
		{ 
			return e.getMessage();
		} 
		catch (IOException e) 
		{ 
			return e.getMessage();
		} 
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Same worker pattern as applyOverclock, sending the given GPU number through CommitReset.
	 */
	private void applyReset(final int gpu)
	{
		if (m_macmEntries != null)
		{
			progressDialog = ProgressDialog.show(MACMEntryView.this,
					getResources().getString(R.string.please_wait),
					getResources().getString(R.string.sending_changes), true, false);
			new Thread() 
			{
				public void run() 
				{
					if (!isNetworkAvailable())
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (progressDialog != null)
									progressDialog.dismiss();
								Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
							}
						});
					}
					else
					{
						String response = CommitReset(gpu);
						if ((response != null) && (response != ""))
						{
							Message message = ocHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("RESPONSE", response);
							message.setData(bundle);
							ocHandler.sendMessage(message);
						}
						else
						{
							ocHandler.sendEmptyMessage(0);
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Same request handling as CommitProfile, posted to /reset with a single gpu field.
	 */
	private String CommitReset(int gpu)
	{
		HttpResponse response;

		HttpParams my_httpParams = new BasicHttpParams();
		my_httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(my_httpParams, 8000);
		HttpConnectionParams.setSoTimeout(my_httpParams, 8000);

		DefaultHttpClient httpclient = new DefaultHttpClient(my_httpParams);
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials("MSIAfterburner", sp.getString("hostKey", "HOST_KEY_PLACEHOLDER")));

		HttpPost httppost = new HttpPost("http://" + sp.getString("hostAddress", "192.168.1.2:82") + "/reset");
		try 
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("gpu", Integer.toString(gpu)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return response.getStatusLine().getReasonPhrase();
			}

			try
			{
				Thread.sleep(2000);
			} catch (InterruptedException ex) { };

			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null)
				{
					sb.append(line + NL);
				}
				in.close();

				String document = sb.toString();
				String startTag = "<message>";
				String endTag = "</message>";
				int startIndex = document.indexOf(startTag) + startTag.length();
				int endIndex = document.indexOf(endTag);

				String messageText = document.substring(startIndex, endIndex);

				return messageText;
			}
			catch (Exception e)
			{
				return e.getMessage();
			}
		}
		catch (ClientProtocolException e)
		{
			return e.getMessage();
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Unlike the other actions, this does not require loaded entries, since the request carries no
	 * entry data.
	 */
	private void launchAfterburner()
	{
		progressDialog = ProgressDialog.show(MACMEntryView.this,
				getResources().getString(R.string.please_wait),
				getResources().getString(R.string.launching_afterburner), true, false);
		new Thread() 
		{
			public void run() 
			{
				if (!isNetworkAvailable())
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (progressDialog != null)
								progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					String response = LaunchOnHostPC();
					if ((response != null) && (response != ""))
					{
						Message message = ocHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("RESPONSE", response);
						message.setData(bundle);
						ocHandler.sendMessage(message);
					}
					else
					{
						ocHandler.sendEmptyMessage(0);
					}
				}
			}
		}.start();
	}
		
	/**
	 * Sends a GET with no body. Timeouts and the pause before reading the reply are 5 seconds
	 * instead of 8 and 2; the message is extracted the same way as in CommitChanges.
	 */
	private String LaunchOnHostPC()
	{
		HttpResponse response;

		HttpParams my_httpParams = new BasicHttpParams();
		my_httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(my_httpParams, 5000);
		HttpConnectionParams.setSoTimeout(my_httpParams, 5000);

		DefaultHttpClient httpclient = new DefaultHttpClient(my_httpParams);
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials("MSIAfterburner", sp.getString("hostKey", "HOST_KEY_PLACEHOLDER")));

		HttpGet httpget = new HttpGet("http://" + sp.getString("hostAddress", "192.168.1.2:82") + "/launchafterburner");
		try 
		{
			response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return response.getStatusLine().getReasonPhrase();
			}

			try 
			{
				Thread.sleep(5000);
			} catch (InterruptedException ex) { };

			try 
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) 
				{
					sb.append(line + NL);
				}
				in.close();

				String document = sb.toString();
				String startTag = "<message>";
				String endTag = "</message>";
				int startIndex = document.indexOf(startTag) + startTag.length();
				int endIndex = document.indexOf(endTag);

				String messageText = document.substring(startIndex, endIndex);

				return messageText;
			} 
			catch (Exception e) 
			{
				return e.getMessage();
			}
		} 
		catch (ClientProtocolException e) 
		{ 
			return e.getMessage();
		} 
		catch (IOException e) 
		{ 
			return e.getMessage();
		} 
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Shared by all four network actions. It shows the RESPONSE text when present, and always
	 * reloads the list so the screen reflects the host's state after the change.
	 */
	private final Handler ocHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progressDialog != null)
				progressDialog.dismiss();

			String bundleResult = msg.getData().getString("RESPONSE");

			if (bundleResult != null)
			{
				Toast.makeText(getApplicationContext(), bundleResult, Toast.LENGTH_SHORT).show();
			}

			loadEntries();
		}
	};
	
	/**
	 * `items` is the same list object as m_macmEntries, passed in by `handler`, so edits made here
	 * are the ones CommitChanges reads and sends.
	 */
	private class MACMEntryAdapter extends BaseAdapter
	{
		private List<MACMEntry> items;
		private Context context;

		public MACMEntryAdapter(Context context, List<MACMEntry> items) 
		{
			this.context = context;
			this.items = items;
		}

		public int getCount() 
		{
			return items.size();
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public Object getItem(int position) 
		{
			return items.get(position);
		}
		
		/**
		 * Linear search for the first row with both the GPU index and the entry index; returns -1
		 * when there is no match.
		 */
		public int getPositionByIndexes(int gpuIndex, int entryIndex)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if ((items.get(i).getGPUIndex() == gpuIndex) && (items.get(i).getEntryIndex() == entryIndex))
					return i;
			}
			return -1;
		}
		
		/**
		 * Any exception is swallowed, including an out-of-range position when a linked partner row
		 * is missing at either end of the list, so a failed update simply leaves the entry
		 * unchanged.
		 */
		public void setItemValue(int position, int value, boolean fromSeekBar, boolean fromLinked)
		{
			try
			{
				MACMEntry macmEntry = items.get(position);
				String[] tags = getResources().getStringArray(R.array.macm_gpuentry_item_tag);
				
				if (fromSeekBar)
				{
					value += macmEntry.getMinimum();
				}
				
				// Bounds are inclusive. An accepted value is stored and marked dirty so the next
				// commit sends it.
				if ((value <= macmEntry.getMaximum()) && (value >= macmEntry.getMinimum()))
				{
					macmEntry.setCurrent(value);
					macmEntry.setIsDirty(true);
					
					// fromLinked is true on the partner update, so that update does not link back
					// and bounce between the two rows.
					if (isLinked && !fromLinked)
					{
						if (tags[macmEntry.getEntryIndex()].equals("coreClock"))
						{
							// Expects the shader clock row directly after its core clock row and
							// checks its tag before changing it.
							MACMEntry macmEntry2 = items.get(position + 1);
							if (tags[macmEntry2.getEntryIndex()].equals("shaderClock"))
							{
								// The ratio comes from the two default values. With a core default
								// of 700 and a shader default of 1400 the ratio is 2, so setting
								// the core to 750 sets the shader to 1500, if 1500 is within the
								// shader's range.
								double ratio = macmEntry2.getDefault() / macmEntry.getDefault();
								m_adapter.setItemValue(position + 1, (int) (value * ratio), false, true);
							}
						}
						else if (tags[macmEntry.getEntryIndex()].equals("shaderClock"))
						{
							// This is the reverse case: the core row is taken to be the one just
							// before. With ratio 2, a shader value of 1500 sets the core to 750.
							MACMEntry macmEntry2 = items.get(position - 1);
							double ratio = macmEntry.getDefault() / macmEntry2.getDefault();
							m_adapter.setItemValue(position - 1, (int) (value / ratio), false, true);
						}
					}
					
					if (macmEntry.getEntryIndex() == fanEntryLocation)
					{
						// Entering a manual fan value clears the GPU's auto flag, so CommitChanges
						// sends the number rather than "auto".
						m_macmGPUEntries.get(macmEntry.getGPUIndex()).setFanFlagsCurByString("NONE");
					}
				}
				else if (tags[macmEntry.getEntryIndex()].equals("fanSpeed"))
				{
					// -1 is outside the range but is still stored for the fanSpeed entry; any
					// other out-of-range value is dropped.
					if (value == -1)
					{
						macmEntry.setCurrent(value);
						macmEntry.setIsDirty(true);
					}
				}
			}
			catch (Exception ex) { }
		}

		/**
		 * Inflates a layout chosen by entry type (heading, error message, or value row) and fills
		 * it from the entry at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			boolean debug = false;
			MACMEntry macmEntry = items.get(position);
			View v = null;

			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (macmEntry.getType() == MACMEntry.EntryType.HEAD)
				{
					v = vi.inflate(R.layout.macm_entry_item_head, null);
				}
				else if (macmEntry.getType() == MACMEntry.EntryType.ERROR)
				{
					v = vi.inflate(R.layout.error_message_item, null);
				}
				else
				{
					if (debug)
						v = vi.inflate(R.layout.macm_entry_item_debug, null);
					else
						v = vi.inflate(R.layout.macm_entry_item, null);
				}
			}

			if (macmEntry != null) 
			{
				// label name
				TextView label = (TextView)v.findViewById(R.id.label);
				if (label != null)
					label.setText(macmEntry.getLabel());
				
				// The row tag "gpuIndex:entryIndex" is copied to the fan toggle, which parses it
				// in OnFanAutoClick.
				v.setTag(Integer.toString(macmEntry.getGPUIndex()) + ":" + Integer.toString(macmEntry.getEntryIndex()));

				if ((macmEntry.getType() != MACMEntry.EntryType.ERROR) && (macmEntry.getType() != MACMEntry.EntryType.HEAD))
				{
					Button curBtn = (Button)v.findViewById(R.id.currentBtn);
					if (curBtn != null)
					{
						curBtn.setText(Integer.toString(macmEntry.getCurrent()));
						// The position tag is read back by OnCurrentValueClick to set
						// selectedEntry.
						curBtn.setTag(position);
						curBtn.setOnClickListener(OnCurrentValueClick);
					}
	
					// debug messages only
					if (debug)
					{
						TextView current = (TextView)v.findViewById(R.id.current);
						if (current != null)				
							current.setText("Current: " + macmEntry.getCurrent());
						TextView minimum = (TextView)v.findViewById(R.id.minimum);
						if (minimum != null)					
							minimum.setText("Minimum: " + macmEntry.getMinimum());
						TextView maximum = (TextView)v.findViewById(R.id.maximum);
						if (maximum != null)					
							maximum.setText("Maximum: " + macmEntry.getMaximum());
						TextView def = (TextView)v.findViewById(R.id.def);
						if (def != null)
							def.setText("Default: " + macmEntry.getDefault());
						TextView divisor = (TextView)v.findViewById(R.id.divisor);
						if (divisor != null)
						divisor.setText("Divisor: " + Integer.toString(macmEntry.getDivisor()));
					}
					else
					{
						// range
						TextView minimum = (TextView)v.findViewById(R.id.minimum);
						if (minimum != null)					
							minimum.setText(R.string.min);
						TextView maximum = (TextView)v.findViewById(R.id.maximum);
						if (maximum != null)					
							maximum.setText(R.string.max);
						// slider
						SeekBar slider = (SeekBar)v.findViewById(R.id.seekbar);
						if (slider != null)
						{
							// slider range is offset by the minimum so that it starts at 0
							slider.setMax(macmEntry.getMaximum() - macmEntry.getMinimum());
							slider.setProgress(macmEntry.getCurrent() - macmEntry.getMinimum());
							slider.setTag(position);
							slider.setOnSeekBarChangeListener(OnSeekBarProgress);
						}
					}
					
					// fan auto
					if (macmEntry.getEntryIndex() == fanEntryLocation)
					{
						// The auto toggle is created in code and aligned to the right of the row's
						// title bar. It shares the row tag so its click handler can find the GPU
						// and the entry.
						RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.titleRow);
						
						final ToggleButton btnFanAuto = new ToggleButton(context);
						btnFanAuto.setTextOff(context.getString(R.string.auto));
						btnFanAuto.setTextOn(context.getString(R.string.auto));
						btnFanAuto.setBackgroundResource(R.drawable.btn_black);
						btnFanAuto.setOnClickListener(OnFanAutoClick);
						btnFanAuto.setTag(v.getTag());						
						
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
								(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						btnFanAuto.setLayoutParams(layoutParams);
						layout.addView(btnFanAuto);
						
						// A fan flag of 1 is shown as a checked, green toggle; any other value is
						// shown unchecked in grey.
						if (m_macmGPUEntries.get(macmEntry.getGPUIndex()).getFanFlagsCur() == 1)
						{
							btnFanAuto.setChecked(true);
							btnFanAuto.setTextColor(Color.rgb(0, 240, 0));
						}
						else
						{
							btnFanAuto.setChecked(false);
							btnFanAuto.setTextColor(Color.LTGRAY);
						}
					}
				}
				else
				{
					TextView message = (TextView)v.findViewById(R.id.message);
					if (message != null)
					{
						message.setText(macmEntry.getMessage());
						
						// The master GPU message is collapsed to zero height and marked by an
						// asterisk after the label instead. The independent and sync-disabled
						// messages are collapsed too; any other message stays visible.
						if (getResources().getString(R.string.masterGpu).equals(macmEntry.getMessage()))
						{
							message.setHeight(0);
							if (label != null)
							{
								label.setText(label.getText() + "*");
							}
						}
						else
						{
							if ((getResources().getString(R.string.independentGpu).equals(macmEntry.getMessage()) ||
									(getResources().getString(R.string.syncWithMasterDisabled).equals(macmEntry.getMessage()))))
								message.setHeight(0);
						}
					}
				}
			}
			return v;
		}
	}
}

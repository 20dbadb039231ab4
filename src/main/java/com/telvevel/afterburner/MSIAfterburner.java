/*
 * Home screen whose three buttons and options menu each open one of three activities:
 * MAHMEntryView, MACMEntryView or Preferences. onCreate also writes the package version name into
 * a text view.
 */
package com.telvevel.afterburner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MSIAfterburner extends Activity
{
	/**
	 * Log tag for failed screen launches.
	 */
	private static final String CLASSTAG = MSIAfterburner.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		displayVersionName();
		
		Button btnOverclock = (Button) this.findViewById(R.id.overclock);
		btnOverclock.setOnClickListener(new View.OnClickListener() 
		{
		public void onClick(View v) 
		{
			try
			{
				// A failure to start the activity is logged at info level and not shown to the
				// user.
				startActivity(new Intent(v.getContext(), MACMEntryView.class));
			}
			catch (Exception e)
			{
				// R.string.overclock is an int, so the log line holds the resource id rather than
				// its text.
				Log.i(CLASSTAG, "Failed to Launch " + R.string.overclock + "[" + e.getMessage() + "]");
			}
		}
		});

		Button btnMonitor = (Button) this.findViewById(R.id.monitor);
		btnMonitor.setOnClickListener(new View.OnClickListener() 
		{
		   public void onClick(View v) 
		   {
			   try
			   {
				   startActivity(new Intent(v.getContext(), MAHMEntryView.class));
			   }
			   catch (Exception e)
			   {
				   Log.i(CLASSTAG, "Failed to Launch " + R.string.monitor + " [" + e.getMessage() + "]");
			   }
		   }
		});

		Button btnSettingsbutton = (Button) this.findViewById(R.id.settings);
		btnSettingsbutton.setOnClickListener(new View.OnClickListener() 
		{
		   public void onClick(View v) 
		   {
			   try
			   {
				   startActivity(new Intent(v.getContext(), Preferences.class));
			   }
			   catch (Exception e)
			   {
				   Log.i(CLASSTAG, "Failed to Launch" + R.string.settings + "[" + e.getMessage() + "]");
			   }
		   }
		});
	}

	@Override	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    getMenuInflater().inflate(R.menu.menu_main, menu);
	    return true;
	}
	
	// This method is called once the menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Items not handled here fall back to the superclass result.
	    boolean result = true;
	    
	    switch (item.getItemId()) 
		{            
	    case R.id.menu_main_monitor:	    			
			startActivity(new Intent(getApplicationContext(), MAHMEntryView.class));
			break;
	    case R.id.menu_main_overclock:
			startActivity(new Intent(getApplicationContext(), MACMEntryView.class));
			break;	    		
		case R.id.menu_main_settings:
			startActivity(new Intent(getApplicationContext(), Preferences.class));
			break;
	    default:
	    	result = super.onOptionsItemSelected(item);
			break;
	    }
	    
	    return result;
    }
	
	private void displayVersionName() 
	{
		// Stays empty if the package lookup throws, so the text view is then set to an empty
		// string.
		String versionName = "";
		
	   try 
	   {
		   PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		   // Built as the localized version label, a colon and the package versionName.
		   versionName = getApplicationContext().getString(R.string.version) + ": " + packageInfo.versionName;
	   } 
	   catch (Exception e1) 
	   {
		   e1.printStackTrace();
	   }
	   
	   TextView tv = (TextView) findViewById(R.id.versionNameTextView);
	   tv.setText(versionName);
	}
}

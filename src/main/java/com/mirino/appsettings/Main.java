/*
 * Shows installed third-party apps in a list where each row offers a "full" or "system" radio
 * choice and a delete button. On create, initTask reads the shared and user settings files into
 * m_settings and m_user_settings, builds the sorted m_pil list off the UI thread, then refreshes
 * the adapter and enables Done. Radio changes rewrite Settings entries in both maps. Done writes
 * the lines in m_user_settings to a timestamped file and copies it over the user settings file
 * through Rooted.exec. Delete asks for confirmation, uninstalls through Rooted.exec and records
 * the package in m_deleted so rows show a deleted mark.
 */
package com.mirino.appsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mirino.api.SystemPropertiesProxy;
import com.mirino.utils.Rooted;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends Activity {
	
    /**
     * Built per instance from the shared prefix and the class name, giving "Blue.Main" for this
     * activity.
     */
    String TAG = G.TAG + getClass().getSimpleName();
	
	Activity m_activity;
	Context m_context;
	
	InstalledAppsAdapter m_data;
	
	/**
	 * m_deleted holds packages uninstalled in this session, keyed by package name, so recycled
	 * rows can still show the deleted mark.
	 */
	Map<String, PackageInfo> m_pkgs, m_deleted;
	/**
	 * m_settings holds entries from both files plus edits, with user-file entries replacing shared
	 * ones because that file loads second. m_user_settings holds only user-file entries and edits,
	 * and it is the only map saveDB writes.
	 */
	Map<String, Settings> m_settings, m_user_settings;
	
	/**
	 * Assigned on initTask's worker thread and read by the adapter. getCount treats null as an
	 * empty list.
	 */
	List<PackageInfoHolder> m_pil;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_activity = this;
        m_context = m_activity.getApplicationContext();
        m_pkgs = new HashMap<String, PackageInfo>();
        m_deleted = new HashMap<String, PackageInfo>();
        m_settings = new HashMap<String, Settings>();
        m_user_settings = new HashMap<String, Settings>();
        
        setContentView(R.layout.main);
		ListView lv = (ListView)findViewById(R.id.listView1);
		lv.setAdapter(m_data = new InstalledAppsAdapter(m_activity)); 
		
		Button done = (Button)findViewById(R.id.button1);
		// Done stays disabled until initTask has loaded the settings files.
		done.setEnabled(false);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Settings are written before finish, and the toast confirms the save. A failed
				// save keeps the screen open.
				if(saveDB()) {
					Toast.makeText(m_context, getString(R.string.msg), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
		
		// The list stays empty and Done stays disabled until onPostExecute runs.
		new initTask().execute((String[])null);
    }
        
    /**
     * Skips packages with a null versionName when getSysPackages is false, and also skips system
     * packages and several store clients. The remaining apps are sorted with case-sensitive
     * String.compareTo, so the label "Zebra" sorts before "apple".
     */
    private List<PackageInfoHolder> getInstalledApps(boolean getSysPackages) {
        PackageManager pm = m_activity.getPackageManager();
    	List<PackageInfo> packs = m_activity.getPackageManager().getInstalledPackages(0);
        List<PackageInfoHolder> res = new ArrayList<PackageInfoHolder>();
        // When this property is null, the me.onemobile filter below is not applied. It is also not
        // applied when the value equals "BlueStacks", ignoring case.
        String oem = SystemPropertiesProxy.get(getApplicationContext(), "bst.config.oem");
        for(int i=0; i < packs.size(); i++) {
            PackageInfoHolder pih = new PackageInfoHolder();
        	PackageInfo p = packs.get(i);
            if ((!getSysPackages) && (p.versionName == null)) continue ;
            if(isSystemPackage(p)) continue ;
            if(oem != null && !oem.equalsIgnoreCase("BlueStacks") && p.applicationInfo.packageName.startsWith("me.onemobile.android")) continue ;
            if(p.applicationInfo.packageName.startsWith("getjar.android.client")) continue ;
            if(p.applicationInfo.packageName.startsWith("com.android.vending")) continue ;
            if(p.applicationInfo.packageName.startsWith("com.amazon.venezia")) continue ;
            pih.pi = p;
            pih.label = p.applicationInfo.loadLabel(pm).toString();
            res.add(pih); 
        }
        
        Collections.sort(res, new Comparator<PackageInfoHolder>() {

			@Override
			public int compare(PackageInfoHolder p1, PackageInfoHolder p2) {
				return p1.label.compareTo(p2.label);
			}
	        
        });
        return res;
    }

    /**
     * A package counts as system if it matches one of the name patterns or has FLAG_SYSTEM set.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
    	return pkgInfo.applicationInfo.packageName.startsWith("com.android") || pkgInfo.applicationInfo.packageName.startsWith("com.mirino") || pkgInfo.applicationInfo.packageName.contains("com.az.aaa") || ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }
    
    // Load Whitelist from file to hashmap
    void loadDB(String path) {
    	// Line format: "pkg;full" loads as full, and "pkg" or any line without ";full" loads as
    	// system. "~pkg;full" loads as system under the key "pkg". "~pkg" without ";full" is
    	// skipped. The ";full" check matches anywhere in the line.
    	try {
	    	File f = new File(path);
	    	if(f.exists()) {
		    	FileInputStream fileIS = new FileInputStream(f);
		    	BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
		    	String line = null;
				while ((line = buf.readLine()) != null) {
					line = line.trim();
					// Blank or whitespace-only lines are dropped, because matches("") is true only
					// for an empty string.
					if (line.matches("")) continue;
					String[] parts = line.split(";");
					if(parts != null)  {
						String app = parts[0];
						
						Settings s = new Settings(); 
						if(!line.startsWith("~")) {
							if(line.indexOf(";full") != -1)
								s.size_id = R.id.full;
							else
								s.size_id = R.id.system;
								
						}
						else {
							app = app.substring(1);
							if(line.indexOf(";full") != -1)			
								s.size_id = R.id.system;
							else
								continue;
						}						
						// The trimmed original text, including any "~", is kept so saveDB writes
						// the entry back unchanged.
						s.line = line;
						m_settings.put(app, s);
						// Only a path containing "user", such as the user settings file, also
						// fills m_user_settings.
						if(path.contains("user"))
							m_user_settings.put(app, s);
					}
				}
				buf.close();
	    	}
	    	else
	    		Log.w(TAG, "Whitelist file not found: " + path);
    	} catch (Exception e) {
			Log.d(TAG, e.toString());
 		}
    }
    
    /**
     * size_id is the radio button id shown for the app, and line is the exact text saved to the
     * settings file.
     */
    public class Settings {
    	int size_id;
    	String line;
    }
    
    /**
     * Pairs a package with its label, which is loaded once so sorting does not reload it.
     */
    public class PackageInfoHolder { 
        PackageInfo pi;
        String label;
    }
    
    // Create whitelist
	private boolean saveDB() {
		// The temporary file goes under the app's external files directory, and its name carries a
		// millisecond timestamp.
		File file = new File(getExternalFilesDir(null), G.CACHE_DIR);
		file.mkdirs();
		//Construct tmp filename
		String filename = ".settings_user.db_" + System.currentTimeMillis();
        File outputFile = new File(file, filename);
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
			// HashMap order is unspecified, so the order of lines in the file can vary between
			// saves.
			for(Settings s: m_user_settings.values()) {
				out.write(s.line);
				out.newLine();
			}
			out.flush();
			out.close();
			// The three shell commands are passed in order: keep a backup of the temporary file,
			// copy it over the user settings file, then set mode 664. An exception while writing
			// or running them makes saveDB return false.
			String backupCmd = "cp " + outputFile.getAbsolutePath() + " " + outputFile.getAbsolutePath() + "_bkp";
			String copyCmd = "cp " + outputFile.getAbsolutePath() + " " + G.USER_SETTINGS_FILE;
			String chmodCmd = "chmod 664 " + G.USER_SETTINGS_FILE;
			Rooted.exec(new String[]{backupCmd, copyCmd, chmodCmd});
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			return false;
		}
		return true;
    }

    
    //Adapter for listview
    public class InstalledAppsAdapter extends BaseAdapter {
        /**
         * Converts a radio choice into a saved line that loadDB reads back to the same choice, and
         * stores the same Settings object in both maps.
         */
        RadioGroup.OnCheckedChangeListener occl = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup rg, int checked) {
			PackageInfo pi = (PackageInfo) rg.getTag();
			Settings s = m_settings.get(pi.packageName);
			
			String suffix = "";
			switch(checked) {
				case R.id.full:
					suffix = ";full";
				break;
				
				case R.id.system:
				break;
			}
			
			if((s == null) && (checked != R.id.system)) {                      // No existing string and we are setting some size
				s = new Settings();
				s.size_id = checked;
				s.line = pi.packageName + suffix;
				m_settings.put(pi.packageName, s);
				m_user_settings.put(pi.packageName, s);
			}
			else
			if(s.size_id != checked) {                   // We are possibly setting some size and an string had already been allocated
				int orig = s.size_id;
				s.size_id = checked;
				
				// Example: pkg is at full and the user picks system, so the line becomes
				// "~pkg;full", which loadDB reads as system. Going from system back to full gives
				// "pkg;full".
				switch(orig) {
					case R.id.full:
					s.line = "~" + pi.packageName + ";full";
					break;
					
					case R.id.system:
					s.line = pi.packageName + ";full";
					break;
				}
				
				m_settings.put(pi.packageName, s);
				m_user_settings.put(pi.packageName, s);
			}
		}
        };
        
        /**
         * One listener is shared by every row. pi and deletedMark are overwritten on each click
         * before the dialog opens.
         */
        View.OnClickListener ocl = new View.OnClickListener() {
    	View deletedMark;
    	PackageInfo pi;

		@Override
		public void onClick(View v) {
			pi = (PackageInfo) v.getTag();
			if(null != pi) {
				// Climbs two parents from the button to the row view to find its deleted mark, so
				// this depends on how the item layout is nested.
				deletedMark = ((View) v.getParent().getParent()).findViewById(R.id.deleted);
				new AlertDialog.Builder(m_activity) 
				.setTitle(m_activity.getResources().getText(R.string.delete) + " " + pi.applicationInfo.loadLabel(m_activity.getPackageManager()).toString()) 
				.setMessage(m_activity.getResources().getText(R.string.delete_string)) 
				.setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						// Recorded before the uninstall so getView keeps showing the mark when
						// rows are recycled.
						m_deleted.put(pi.packageName,  pi);
						Rooted.exec("pm uninstall " + pi.packageName);
						if(deletedMark != null)
							deletedMark.setVisibility(View.VISIBLE);
					}
				}) 
				.setNegativeButton(R.string.cancel, null).show();
			}
		} 
        };
        
        Activity m_activity;
        Context m_context;

	    InstalledAppsAdapter(Activity a) {
            m_activity = a;
            m_context = a.getApplicationContext();
            // Clearing m_pil makes getCount return 0 until initTask assigns the list.
            m_pil = null;
    	}
	   

	    @Override
	    public int getCount() {
    	    return (m_pil == null ? 0 : m_pil.size());
	    }

	    @Override
    	public Object getItem(int position) {
        	// Rows are looked up in m_pil by position inside getView, so getItem and getItemId are
        	// not relied on here.
        	return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
	    	// A recycled row is reused and only inflated when none is supplied.
	    	if (v == null) {
			LayoutInflater vi = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item, null);
		}
		
		// Set background based on position
		if((position % 2) == 1)
			v.setBackgroundColor(0xff333333);                // dark grey
		else
			v.setBackgroundColor(Color.BLACK);                     // black
		
		// Position indexes m_pil directly, which is valid because getCount returns its size.
		PackageInfo pi = m_pil.get(position).pi;
		
		ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
		TextView tv = (TextView)v.findViewById(R.id.textView1);
		iv.setImageDrawable(pi.applicationInfo.loadIcon(m_activity.getPackageManager()));
		tv.setText(pi.applicationInfo.loadLabel(m_activity.getPackageManager()).toString());
	
		RadioGroup rg = (RadioGroup)v.findViewById(R.id.radioGroup1);
		rg.setOnCheckedChangeListener(null);                                           // Need to clear previous listeners
		rg.setTag(pi);
		if(m_settings.containsKey(pi.packageName)) {
			Settings s = m_settings.get(pi.packageName);
			rg.check(s.size_id);
		}
		else
			rg.check(R.id.system);
		// The listener is reattached only after check(), so restoring a row's saved choice does
		// not rewrite settings.
		rg.setOnCheckedChangeListener(occl);
		
		ImageButton delete = (ImageButton)v.findViewById(R.id.imageButton1);
		delete.setOnClickListener(ocl);
		// ocl reads this tag to know which package to uninstall.
		delete.setTag(pi);
		View deleted = v.findViewById(R.id.deleted);
		// The mark is set both ways on each bind because a recycled row may still show another
		// app's state.
		if(m_deleted.containsKey(pi.packageName)) {
			deleted.setVisibility(View.VISIBLE);
		}
		else {
			deleted.setVisibility(View.INVISIBLE);
		}
		return v;

	    }
    }
    
    private class initTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
        	loadDB(G.SETTINGS_FILE);
        	loadDB(G.USER_SETTINGS_FILE);
		    // Passing false also drops packages whose versionName is null.
		    m_pil = getInstalledApps(false);
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread after loading, so the list shows m_pil and Done becomes usable
            // only now.
            m_data.notifyDataSetChanged();
            findViewById(R.id.button1).setEnabled(true);

        }
    }
}

/*
 * Opens apps in the Android market client and reads the Google accounts on the device. The
 * constructor checks once whether the market packages are installed and stores the result in the
 * static m_market. getApp uses that flag to choose between the market page, opened through a root
 * shell command or a view intent, and a fallback web page. The account methods read accounts of
 * type com.google and keep only names that look like email addresses. getApk downloads into
 * L.CACHE_DIR and hands the result path to the installer.
 */
package com.mirino.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class GoogleMarketHelper {
	String TAG = L.TAG + GoogleMarketHelper.class.getSimpleName();
	Context m_context;
	Handler m_handler;
	/**
	 * This field is static, so each new instance overwrites it and every instance sees the latest
	 * check.
	 */
	static boolean m_market = false;

	public GoogleMarketHelper(Context context) {

		m_context = context;
		m_market = isMarketInstalled();
	}

	/**
	 * Downloads into L.CACHE_DIR; onPostExecute receives the result path and installs only when it
	 * is non-null.
	 */
	public class getApk extends DownloadURL {

		public getApk() {
			super(L.CACHE_DIR, m_context);
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				Misc.installAPK(result, m_context);
			}
		}

	}

	/**
	 * Each getPackageInfo call throws if its package is missing, which jumps to the catch. count
	 * tells how many checks passed before that, e.g. 1 means gsf was found but the next package
	 * was not. The login package is required only on API 14 and up.
	 */
	public boolean isMarketInstalled() {
		boolean ret = false;
		int count = 0;
		PackageManager pm = m_context.getApplicationContext()
				.getPackageManager();
		try {
			pm.getPackageInfo("com.google.android.gsf", 0);
			count++;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				pm.getPackageInfo("com.google.android.gsf.login", 0);
				count++;
			}

			pm.getPackageInfo("com.android.vending", 0);
			count++;

			Log.d("Blue.FilterOut", "market installed");
			ret = true;
		} catch (Exception e) {
			Log.d("Blue.FilterOut", "market not installed : " + count);
		}

		return ret;
	}

	public boolean isMarketActivated() {
		boolean ret = false;
		
	  	// Returns true as soon as one com.google account name matches Patterns.EMAIL_ADDRESS;
	  	// names of any other shape are skipped.
	  	AccountManager accountManager = AccountManager.get(m_context);
	  	  Account account[] = accountManager.getAccountsByType("com.google");
	  	  
	  	if (account != null && account.length > 0 ) {
	  	  Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	  	  for(Account acc: account) {
	          if(emailPattern.matcher(acc.name).matches()) {
	            Log.d(TAG, "isMActivated = found id " + acc.name);
	            ret = true;
	            break;
	          }
	        }
	  	  if (!ret) {
	  	    Log.d(TAG, "isMActivated = no valid accont");
	  	  }
	  	}else {
	  	  Log.d(TAG, "isMActivated = no acconts");
	  	}

    return ret;
  }

  /**
   * Returns the email-shaped account names in account order. With no accounts it returns the
   * unmodifiable Collections.emptyList(); otherwise it returns an ArrayList, which may be empty.
   */
  public List<String> getGoogleAccounts() {
    AccountManager accountManager = AccountManager.get(m_context);
    Account account[] = accountManager.getAccountsByType("com.google");
    List<String> emails = new ArrayList<String>();
    if (account != null && account.length > 0) {
      Pattern emailPattern = Patterns.EMAIL_ADDRESS;
      for (Account acc : account) {
        if (emailPattern.matcher(acc.name).matches()) {
          emails.add(acc.name);
        }
      }
    } else {
      emails = Collections.emptyList();
    }
    return emails;
  }
  
  /**********************************************************************************************
   * 
   * Downloads a 3rd party market connector APK and installs it
   * 
   * 
   **********************************************************************************************/
  public void get3rdPartyMarketConnector(String url) {
    // A new task is created on each call because an AsyncTask instance can execute only once.
    new getApk().execute(url);
  }

  /**
   * Returns true whenever the market was found at construction, even if starting it failed and the
   * toast was shown. Returns false after sending the user to the CC_BASE "/amiurl" page instead.
   */
  public boolean getApp(String pkgName) {
    boolean ret = false;
    if (m_market) {
      try {

        if (Rooted.isRooted()) {
          Log.d("Blue.FilterOut", "privileged access");
          Rooted.exec("am start -n com.android.vending/.TabbedAssetInfoActivity -d market://details?id=" + pkgName);
        } else {
          Log.d("Blue.FilterOut", "normal access");
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setPackage("com.android.vending");
          intent.setData(Uri.parse("market://details?id=" + pkgName));
          m_context.startActivity(intent);
        }
      } catch (Exception e) {
        Toast.makeText(m_context, "Please install google market (Click Markets)", Toast.LENGTH_SHORT).show();
      }
      ret = true;

    } else {
      Log.d("Blue.FilterOut", "sending intent for ami");
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(com.mirino.api.L.CC_BASE + "/amiurl"));
      m_context.startActivity(intent);

    }

    return ret;
  }

  /**
   * Unlike getApp, this does not check m_market. NEW_TASK lets it start from a non-activity
   * context, and startActivity throws ActivityNotFoundException if no activity matches.
   */
  public void openMarketPage(String pkgName) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setPackage("com.android.vending");

    intent.setData(Uri.parse("market://details?id=" + pkgName));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    m_context.startActivity(intent);
  }
}

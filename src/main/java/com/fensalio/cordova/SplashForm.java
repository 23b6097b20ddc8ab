package com.fensalio.cordova;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mb.sogebank.R;
import com.fensalio.cob2.BuildConfig;
import com.fensalio.plugins.EncodeDecode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipInputStream;

public class SplashForm extends Activity {

	public static final boolean USE_ENCRYPTION = true;

	private static final String START_PAGE_DEFAULT = "splash.html";
	private static final String LAST_SYNC_IMAGE_TIME = "last_sync_image_time";

	private static final String SENDER_ID = "YOUR_SENDER_ID";
	private static final String VERSION_CODE = "version_code";
	public static final String REGISTRATION_KEY = "registration_id";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final int REQUEST_CODE_ASK_PERMISSIONS = 9001;
	private static final int REQUEST_PERMISSION_SETTING = 9002;

	public static final String NOTIF_CHANNEL_ID = "fensalio_channel";
	public static final String NOTIF_TOPIC = "fensalio_demo";
	public static String NOTIF_TOKEN;

	public static String mAuthBearerToken;
	public static String mLastError;

	/**
	 * Starts from the build's diagnostic flag and gates addLog here and the crash logging and log
	 * button in StandAlone.
	 */
	public static boolean mDoLog = BuildConfig.DIAG_BUILD;
	/**
	 * Written on the background thread by doHandshake and syncWWW, and read on the UI thread when
	 * update.html finishes loading.
	 */
	String mContentVersionRead;

	public static InputStream mAssestStream;

	public static final String OFFLINE_URL = "local:";
	public static final int MODE_OFFLINE = 5;

	// URL used for WWW request
	private static final String www_url = "https://mobile.bank.example/banking/";
	/**
	 * Endpoint for the token request made in getSession.
	 */
	public static final String mSrvURL = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";
	private static final String START_PAGE = "splash.html";

	public static String mCookie;

	WebView webView;

	/**
	 * Created on the main thread, so messages sent from the prepareServer thread run their UI work
	 * there: 1 shows the update page, 0 opens StandAlone, and 2 opens StandAlone in error mode.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 0:
				Intent intent = new Intent(SplashForm.this, StandAlone.class);
				startActivity(intent);
				finish();
				break;
			case 1:
				// Prefers the locally extracted update.html and falls back to the copy inside the
				// APK assets.
				File lstartFile = Utils.getLocal(SplashForm.this, "update.html");
				if (lstartFile != null)
					webView.loadUrl("file://"+lstartFile.getAbsolutePath());
				else
					webView.loadUrl("file:///android_asset/www/update.html");
				break;
			case 2:
				Intent errorIntent = new Intent(SplashForm.this, StandAlone.class);
				// StandAlone treats only a null extra as "no error", so an empty string still
				// routes it to error.html.
				if (mLastError==null)
					mLastError = "";
				errorIntent.putExtra(StandAlone.ERROR_TAG, mLastError);
				startActivity(errorIntent);
				finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When a launch only brings an existing task forward, this instance closes so the startup
		// sequence does not run twice.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
		{
			finish();
			return;
		}

		// A recreated instance, for example after a configuration change, also finishes, so
		// startup runs only on a fresh launch.
		if (savedInstanceState!=null)
		{
			finish();
			return;
		}
		try
		{
			// The window feature must be requested before setContentView; any failure is ignored
			// and the splash shows with a title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} catch (Exception e) {}

		setContentView(R.layout.main);    

		webView = findViewById(R.id.appView);
		WebSettings webSettings=webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url)
			{
				// Passes the content version to the page's setMsg function once update.html is
				// ready. Message 1 is sent only after mContentVersionRead has been set.
				if (url.endsWith("update.html"))
				{
					webView.loadUrl("javascript:setMsg(\"" + mContentVersionRead + "\")");
				}				
			}});

		init(); //Unzip if needed
		// A local splash.html means the content was extracted on an earlier run.
		File lstartFile = Utils.getLocal(this, START_PAGE_DEFAULT);
		if (lstartFile != null)
		{
			String ltmp = EncodeDecode.getParameter(this, "app_version_code");
			String lcurrent = "" + getAppVersion();

			// An empty stored value skips the wipe. Otherwise any difference from the installed
			// version code (stored "41", installed 42) deletes the local web root and re-extracts
			// the bundled zip.
			if (ltmp.length()>0 && !ltmp.equalsIgnoreCase(lcurrent))
			{
				try
				{
					SplashForm.deleteFile(Utils.getLocalWebRoot(this));
				}
				catch (Exception e) {}
				init(); //Unzip updated files
			}

			//Always overwrite for update
			EncodeDecode.saveParameter(this, "app_version_code", lcurrent);
			webView.loadUrl("file://"+lstartFile.getAbsolutePath());			
		}
		else //First time use
		{
			// On first use, the version code is recorded and the splash is loaded from the assets.
			EncodeDecode.saveParameter(this, "app_version_code", ""+getAppVersion());
			webView.loadUrl("file:///android_asset/www/"+START_PAGE_DEFAULT);
		}		

		// Runs last, so network work starts only after the permission step completes.
		checkPermissions();
	}

	/**
	 * Returns the package versionCode, or 0 if the lookup throws.
	 */
	private int getAppVersion()
	{
		PackageManager pm = getPackageManager();
		String pkgName = getPackageName();
		int lVersion = 0;
		try
		{
			lVersion = pm.getPackageInfo(pkgName, 0).versionCode;
		} catch (Exception e1) {}
		return lVersion;
	}

	/**
	 * Moves the session and content sync off the main thread.
	 */
	private void onPermissionComplete()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				prepareServer();
			}}).start();
	}

	/**
	 * Children are deleted before their directory, because a non-empty directory cannot be
	 * deleted.
	 */
	public static void deleteFile(File f)
	{
		if (!f.isDirectory())
			f.delete();
		else
		{
			File[] children = f.listFiles();
			for (int i=0;i<children.length;i++)
			{
				if (children [i].isDirectory())
					deleteFile(children[i]);
				else
					children [i].delete();
			}
			f.delete(); // This would be parent directory.
		}
	}

	public static boolean isOffline()
	{
		return false;
	}

	/**
	 * Any exception from the handshake or the sync ends in the error page through message 2.
	 */
	protected void prepareServer()
	{
		try
		{
			if (isOffline())
			{
				loadOfflineResponse();
			}
			doHandshake();
		}
		catch (Exception e)
		{
			Log.e("CORDOVA_TAG", "", e);
			addLog("Got error in prepare server::" + e.toString() +":" + e.getMessage());
			showErrorPage(e);
		}
	}

	/**
	 * Does not set mLastError, so StandAlone receives whatever init last stored, or an empty
	 * string.
	 */
	void showErrorPage(Exception e)
	{
		Log.e("CORDOVA_TAG", "showing error", e);
		addLog("calling showErrorPage " + e);
		mHandler.sendEmptyMessage(2);
	}

	/**
	 * Prefers the local base_props.prop, which unzipping can replace, over the asset copy. Callers
	 * read CONTENT_VERSION from it.
	 */
	Properties getBasePros() throws IOException
	{
		Properties lResultProperty = new Properties();
		InputStream lStream;

		File lstartFile = Utils.getLocal(this, "base_props.prop");
		if (lstartFile != null)
			lStream = new FileInputStream(lstartFile);
		else
			lStream = getAssets().open("www/base_props.prop");

		lResultProperty.load(lStream);
		lStream.close();
		return lResultProperty;
	}

	/**
	 * Order matters: properties, then the session, then the content sync, then message 1 to show
	 * the update page, then message 0 to leave. A missing versionName is sent as "0".
	 */
	protected void doHandshake() throws Exception 
	{
		Properties lProps = getBasePros();		

		String vcode = "0";
		try
		{
			vcode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) { }

		addLog("Getting token");
		getSession(vcode);
		addLog("token call completes");

		mContentVersionRead = lProps.get("CONTENT_VERSION").toString();
		// Times only syncWWW. If it finishes in under 3000 ms, the switch to StandAlone waits 1000
		// ms so the update page is visible.
		long lStartTime = System.currentTimeMillis();
		syncWWW();
		addLog("sync www completes");

		mHandler.sendEmptyMessage(1);
		long lEndTime = System.currentTimeMillis();
		long ldiff = lEndTime-lStartTime;
		if (ldiff < 3000)
			mHandler.sendEmptyMessageDelayed(0, 1000);
		else
			mHandler.sendEmptyMessage(0);
	}

	/**
	 * With no local web root, the whole zip is extracted. Otherwise the version inside the bundled
	 * zip is compared with CONTENT_VERSION on disk. If the bundled one is higher (disk 1.2, zip
	 * 1.3), the root is wiped and extracted again. Failures are saved in mLastError for a later
	 * message 2.
	 */
	private void init()
	{
		try
		{
			//Copy files
			if (!Utils.getLocalWebRoot(this).exists())
				ZipUtils.unZip(new ZipInputStream(getAssets().open("www.zip")), Utils.getLocalWebRoot(this));
			else
			{
				// Extraction opens a fresh stream instead of reusing the one passed to
				// getZipVersion.
				ZipInputStream lZipStream = new ZipInputStream(getAssets().open("www.zip"));
				String ltmpVersion = ZipUtils.getZipVersion(lZipStream);
				String lDiskVersion = getBasePros().get("CONTENT_VERSION").toString();
				if (isHigherVersion(lDiskVersion, ltmpVersion))
				{
					SplashForm.deleteFile(Utils.getLocalWebRoot(this));
					ZipUtils.unZip(new ZipInputStream(getAssets().open("www.zip")), Utils.getLocalWebRoot(this));
				}
			}
		}
		catch (Exception e)
		{
			mLastError = e.getClass() + "\n" + e.getMessage();
			Log.e("CORDOVA_TAG", "Unable to unzip the www:", e);
		}
	}

	void loadOfflineResponse() throws IOException
	{
		// Keeps the asset stream in a static field for other code to read.
		mAssestStream = getAssets().open("resp.txt");
	}

	//////////////////////////////////////
	// Permission handling for Android 6.0
	//////////////////////////////////////
	private void checkPermissions()
	{
		// Before Android 6.0 permissions are granted at install, so startup continues directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			onPermissionComplete();
		}
		else
		{
			ArrayList<String> permissions = new ArrayList<String>();
			String[] lDeclaredPermissions = getDeclaredPermissions();
            
			for (int ii=0;ii<lDeclaredPermissions.length;ii++)
			{
				// Only declared permissions that are still ungranted are requested. If none
				// remain, startup proceeds.
				if (checkSelfPermission(lDeclaredPermissions[ii])!= PackageManager.PERMISSION_GRANTED)
				{
					permissions.add(lDeclaredPermissions[ii]);
				}
			}
            
			//Request the permissions not yet granted
			if (permissions.size()>0)
			{
				String[] lArr = new String[permissions.size()];
				permissions.toArray(lArr);
				requestPermissions(lArr, REQUEST_CODE_ASK_PERMISSIONS);
			}
			else
				onPermissionComplete();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_ASK_PERMISSIONS:
			// A denial where no rationale should be shown means the user chose not to be asked
			// again, so only the settings alert is left. Other denials re-run checkPermissions,
			// which asks again until every permission is granted.
			for (int ii = 0; ii < grantResults.length; ii++)
			{
				if (grantResults[ii] != PackageManager.PERMISSION_GRANTED)
				{
					if (!shouldShowRequestPermissionRationale(permissions[ii]))
					{
						showAlert("Please provide all permissions");
						return;
					}
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					checkPermissions();
				}});

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void showAlert(String lMsg)
	{
		// The alert cannot be dismissed without a choice, and both buttons finish the activity. Ok
		// first opens the app's system settings page.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(lMsg)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						startInstalledAppDetailsActivity();
						finish();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						finish();
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	private void startInstalledAppDetailsActivity()
	{
		final Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setData(Uri.parse("package:" + this.getPackageName()));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Re-checks permissions when a result arrives with REQUEST_PERMISSION_SETTING.
		if (requestCode == REQUEST_PERMISSION_SETTING)
		{
			checkPermissions();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Unlike getAppVersion, a failed lookup throws a RuntimeException instead of returning 0.
	 */
	private static int getAppVersionCode(Context context)
	{
		try
		{
			PackageInfo packageInfo =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns the stored id only if it was saved under the current version code. A missing id or a
	 * version change (stored "41", current 42) gives "".
	 */
	private String getRegistrationId(Context context)
	{
		String registrationId = EncodeDecode.getParameter(this, REGISTRATION_KEY);
		if (registrationId.isEmpty())
		{
			return "";
		}
		//Check version
		String storedVersionCode = EncodeDecode.getParameter(this, VERSION_CODE);
		int currentVersionCode = getAppVersionCode(context);
		if (!storedVersionCode.equalsIgnoreCase("" + currentVersionCode))
		{
			return "";
		}
		return registrationId;
	}

	/**
	 * Reads version.txt from the web base URL. If that version is higher, it downloads the delta
	 * archive named after both versions (1.2 to 1.3 gives www_1.2_1.3.zip) and unzips it over the
	 * local root without a wipe.
	 */
	private void syncWWW() throws Exception
	{
		addLog("Started Synching WWW");
		mContentVersionRead = getBasePros().get("CONTENT_VERSION").toString();
		try
		{
			byte[] vers =  HttpRequest.getPage(www_url+"version.txt");
			String ltmp = new String(vers); 
			if (isHigherVersion(mContentVersionRead, ltmp))
			{
				vers =  HttpRequest.getPage(www_url+"www_"+mContentVersionRead+"_"+ltmp+".zip");
				ZipUtils.unZip(new ZipInputStream(new ByteArrayInputStream(vers)), Utils.getLocalWebRoot(this));
				mContentVersionRead = getBasePros().get("CONTENT_VERSION").toString();
			}
		}
		catch (Exception e)
		{
			Log.e("CORDOVA_TAG", "Unable to update www:", e);
			// IOExceptions propagate to prepareServer and show the error page. Other failures are
			// only logged, and startup continues with the current content.
			if (e instanceof IOException)
				throw e;
		}
		addLog("Started Synching WWW complets");
	}

	/**
	 * Compares dot-separated numeric parts over the shorter length, and the first differing part
	 * decides: "1.9" against "1.10" is true. An equal prefix ("1.2" against "1.2.1") or a
	 * non-numeric part gives false.
	 */
	private boolean isHigherVersion(String currentVersion, String downloadVersion)
	{
		String[] cArr = Utils.split(currentVersion, ".");
		String[] dArr = Utils.split(downloadVersion, ".");

		int len = Math.min(cArr.length, dArr.length);
		boolean br = false;

		for (int ii=0;ii<len;ii++)
		{
			try {
			   if (Integer.parseInt(dArr[ii])>Integer.parseInt(cArr[ii]))
			   {
				   br = true;
				   break;
			   }
			   else if (Integer.parseInt(dArr[ii])<Integer.parseInt(cArr[ii]))
			   {
				   br = false;
				   break;
			   }
			}
			catch (Exception e)
			{
			  br=false;
			  break;
			}
		}

		return br;
	}

	private void addLog(String msg)
	{
		// Messages go to logcat and BuiltInLogger2 only when mDoLog is set.
		if (!mDoLog) return;
		Log.d("CORDOVA_TAG", msg);
		BuiltInLogger2.addLog(this, msg);
	}

	String[] getDeclaredPermissions()
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] lPerms = info.requestedPermissions;
            
            ArrayList<String> permissions = new ArrayList<String>();
            
            // FOREGROUND_SERVICE and USE_BIOMETRIC are kept only on API 28 or later. A package
            // with no requested permissions, or any failed lookup, gives an empty array, which
            // checkPermissions treats as all granted.
            for (String perm : lPerms)
            {
                if (perm.equals(Manifest.permission.FOREGROUND_SERVICE))
                {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        permissions.add(perm);
                }
                else if (perm.equals(Manifest.permission.USE_BIOMETRIC))
                {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        permissions.add(perm);
                }
                else
                    permissions.add(perm);
            }
            int numPermissions = permissions.size();
            String[] permsArr = new String[numPermissions];
            for (int ii=0;ii<numPermissions;ii++)
                permsArr[ii] = permissions.get(ii);
            
            return permsArr;
        } catch (Exception e) { return new String[0]; }
    }

	public static void getSession(String version) throws Exception
	{
		// Any exception reaches prepareServer. On success, mCookie holds the mSessionSet value
		// from the response.
		mCookie = HttpRequest.sendSimpleRequest(mSrvURL, "method=token&appType=android&appVersion="+version, null).mSessionSet;
	}

}

/*
 * Static helpers that Unity calls, built around the shared UnityPlayer.currentActivity:
 * installed-package lookup, opening a store listing, a modal alert, the locale language and a
 * background promo flow. startAdMyAppsRequest starts BannerRequest, which fetches a JSON document
 * off the main thread, picks the first enabled app that is not installed, and downloads that app's
 * banner bytes. Back on the UI thread, BannerActivity is launched with the banner bytes and the
 * package name, but only while this process is in the foreground and the screen is unlocked.
 * Methods that read currentActivity need it set, by Unity or by setActivity, before they are
 * called.
 */
package ru.selletix.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class UnityAndroidUtils {
	/**
	 * Used as both the connect and the read timeout, in milliseconds, for both downloads, so each
	 * phase gives up after five seconds.
	 */
	final private static int TIMEOUT = 5000;
	
	/**
	 * Replaces the activity that every other helper here reads, so call it before them when a
	 * different activity should host their dialogs and intents.
	 */
	public static void setActivity(Activity a)	{
		com.unity3d.player.UnityPlayer.currentActivity = a;
	}

	public static boolean isInstalledApplication(String packageName) {
      	Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = activity.getPackageManager();
        // Scans the full installed list and returns true on the first exact package-name match; an
        // empty list gives false.
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(packageName))
                return true;
        }
        return false;
	}
	 
	public static void openInGooglePlay(String packageName) {
		Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
		// A market: link opens a store app if one is present; ActivityNotFoundException falls back
		// to the web page, and a second failure is only printed, so the caller learns nothing.
		try {
			openInGooglePlay(activity, "market://details?id=" + packageName);
		} catch (android.content.ActivityNotFoundException anfe) {
			// No market app installed, fall back to the web store page
			try {
				openInGooglePlay(activity, "https://play.google.com/store/apps/details?id=" + packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	 
	private static void openInGooglePlay(Activity activity, String link) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
		
  	public static void showSimpleAlert(String title, String msg){
  	    Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
  		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
  		// A null listener makes OK simply dismiss the dialog.
  		dialog.setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null);
  		AlertDialog ad = dialog.create();
  		// Together these stop the back key and outside taps from closing the dialog, leaving OK as
  		// the only way out.
  		ad.setCancelable(false);
  		ad.setCanceledOnTouchOutside(false);
  		ad.show();
      }
  	
  	public static void startAdMyAppsRequest(String url) {
  		UnityAndroidUtils.startJSONRequest(url);	
  	}
  	
  	public static String getLanguage()	{
  		// Only the language code, without a country, e.g. a ru_RU locale gives "ru".
  		return Locale.getDefault().getLanguage();
  	}
  	
  	private static void startJSONRequest(String link) {
  		// Returns at once; doInBackground runs on a worker thread and onPostExecute on the UI
  		// thread.
  		new BannerRequest().execute(link);
  	}
  	
  	private static String obtainJSON(String _url)throws Exception{
		URL url = new URL(_url);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		
		urlConnection.setConnectTimeout(TIMEOUT);
		urlConnection.setReadTimeout(TIMEOUT);
		
		try {
			urlConnection.connect();
			
			// Only a 200 response yields a body; any other status returns null without throwing.
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return IOUtils.toString(urlConnection.getInputStream(), "UTF-8");
			}
			
			return null;
		} finally {
			// Runs on every path, including early returns and exceptions.
			urlConnection.disconnect();
		}
	}
  	
  	private static byte[] obtainBanner(String _url)throws Exception{
        URL url = new URL(_url);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        
        urlConnection.setConnectTimeout(TIMEOUT);
        urlConnection.setReadTimeout(TIMEOUT);
        
        try {
            urlConnection.connect();
            
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	// Reads the whole image into memory.
            	return IOUtils.toByteArray(urlConnection.getInputStream());
            }
            
            return null;
        } finally {
            urlConnection.disconnect();
        }
    }
  	
  	// Returns the first enabled app from the "android.apps" list that is not installed yet
  	private static AppData parseAppData(String content)throws Exception{
		JSONObject root = new JSONObject(content);
		JSONObject androidRoot = root.getJSONObject("android");
		JSONArray appsRoot = androidRoot.getJSONArray("apps");
		for(int i = 0; i < appsRoot.length(); i++){			
			JSONObject app = (JSONObject) appsRoot.get(i);
			
			// A missing key throws JSONException and ends the whole parse instead of skipping that
			// entry. Example: with entries [disabled X, enabled A] and A not installed, A is
			// returned.
			boolean enabled = app.getBoolean("enable");
			String packageName = app.getString("package");
			if(enabled && !isInstalledApplication(packageName)){
				String bannerURL = app.getString("banner");
				return new AppData(packageName, bannerURL);
			}
		}
		return null;
	}
  	
  	private static class BannerRequest extends AsyncTask<String, Void, AppData> {
  		@Override
  		protected AppData doInBackground(String... params) {
  			try{
  				String json = UnityAndroidUtils.obtainJSON(params[0]);
  				AppData ad = UnityAndroidUtils.parseAppData(json);
	  			if(ad != null){
	  				byte[] bannerInBytes = UnityAndroidUtils.obtainBanner(ad.bannerUrl);
	  				// Without banner bytes, nothing is shown, even though an app was chosen.
	  				if(bannerInBytes == null)
	  					return null;
	  				else
	  					ad.bannerInBytes = bannerInBytes;
	  				
	  				return ad;
	  			}
  			} catch (Exception e){
  				// Any exception in the chain ends with a null result; String.valueOf logs "null"
  				// when there is no message.
  				Log.e("UnityAndroidUtils", String.valueOf(e.getMessage()));
  				e.printStackTrace();				
  			}
  			return null;
  		}
  		@Override
		protected void onPostExecute(AppData result) {
			super.onPostExecute(result);
			if(result != null){
				// Checked at delivery time because the user may have left the app while the
				// downloads ran.
				if(isApplicationForeground(com.unity3d.player.UnityPlayer.currentActivity))
					UnityAndroidUtils.showBannerActivity(result.bannerInBytes, result.appPackage);
			}
		}
  	}
  	
  	public static boolean isApplicationForeground(Context context) {
      KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

      // A locked screen counts as not in the foreground, even when this process is on top.
      if (keyguardManager.inKeyguardRestrictedInputMode()) {
          return false;
      }
      
      int currentPID = android.os.Process.myPid();
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = activityManager.getRunningAppProcesses();
      if (runningAppProcessInfo != null) {
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfo) {
          // Matches this process by pid, and only IMPORTANCE_FOREGROUND counts; lower importance
          // levels return false.
          if (appProcess.pid == currentPID && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true;
          }
        }
      }

      return false;
    }
  	
  	private static void showBannerActivity(byte[] imageInBytes, String appPackage) {
  		try{
  			Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
  	  		Intent i = new Intent(activity, BannerActivity.class);
  	  		
  	  		// BannerActivity receives the image under "banner" and the package under
  	  		// "app_package".
  	  		i.putExtra("banner", imageInBytes);
  	  		i.putExtra("app_package", appPackage);
  	  		
  	  		activity.startActivity(i);
  		}catch(Exception e){
  			// A failed launch is only printed, and the banner is dropped.
  			e.printStackTrace();
  		}  		
  	}
}

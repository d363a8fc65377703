/*
 * Builds text that describes the device: a name made from the build's manufacturer, model and
 * board, and a label chosen by scanning installed packages. getKosher returns the label of the
 * first installed package it recognises, and otherwise falls back to getPackages, which lists
 * every installed package name.
 */
package utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public class GetDeviceInfo {
	
	public static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  String board = Build.BOARD;
		  // Any '@' or '.' in the model becomes '-'. Example: manufacturer "abc", model "ABC x.1"
		  // and board "q" give "ABC x-1q", with no separator before the board, while model "z.2"
		  // gives "Abc z-2 q".
		  model = model.replaceAll("[@.]", "-");
		  if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
		    return capitalize(model)+board;
		  } else {
		    return capitalize(manufacturer) + " " + model +" "+ board;
		  }
	}

	/**
	 * Uppercases only the first character; null or empty input yields an empty string.
	 */
	private static String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
	}
	
	public static String  getKosher(Context mContext)  {
	    List<ApplicationInfo> lAppInfo = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

	    // Packages are checked in the order the package manager lists them, so if several known
	    // ones are installed, the first one listed wins.
	    for (final ApplicationInfo appInfo : lAppInfo) {
			switch (appInfo.packageName) {
				case "com.safetec.vpn":
					return "סייפטק";

				case "com.magen":
					return "מגן עיניי";

				case "com.shapsplus.kmarket.safety":
					return "מגן סינון";

				case "com.shapsplus.kmarket":
					return "כושר פליי";

				case "com.shapsplus.kmarket.smart":
					return "סמארט פליי";

				case "com.cellogan.shop":
					return "סלוגן";

				case "com.askan.vpn":
					return "עסקן";

				case "com.rimon.vpn":
					return "רימון";

				case "con.netspark.mobile":
				case "com.netspark.android.netsvpn":
					return "נטספארק";

				case "com.lomdaat.coreservices.kosherstore":
					return "שוהם";

				case "com.nativcell.nativstore":
					return "נתיב";

				case "com.appstore.monitor":
					return "הכשר";

				case "com.bsx.kosherapp":
					return "מושגח פלוס";

				case "com.rbs.updatemanger":
					return "הדרת קודש";

				case "com.domobile.applockwatcher":
					return "AppLock";
			}
		}
	    return getPackages(mContext);
	}
	
	public static String  getPackages(Context mContext)  {
	    String result = "" ;
	    List<ApplicationInfo> lAppInfo = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	    if(lAppInfo != null) {
		    for (final ApplicationInfo appInfo : lAppInfo) {
		    	// Each name is followed by " / ", which leaves a trailing separator, e.g. "a.b /
		    	// c.d / "; a null or empty list gives "".
		    	result = result + appInfo.packageName + " / ";
		    }
	    }
	    return result;
	}
}

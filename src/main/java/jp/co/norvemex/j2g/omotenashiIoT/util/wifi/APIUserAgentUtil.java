/*
 * Builds the User-Agent header for the gateway HTTP requests from the OS release, the device
 * brand, manufacturer and model, and this package's name, version name and version code.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class APIUserAgentUtil {
	public static String getUserAgentString(Context context) {
		String ret = null;
		PackageManager pm = context.getPackageManager();
		try {
			ret = String.format(Locale.US, "Japan2Go/1.0 (Android %s; %s; %s/%s/%s)",
						Build.VERSION.RELEASE,
						Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL,
						context.getPackageName(), 
						pm.getPackageInfo(context.getPackageName(), 0).versionName,
						pm.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch(Exception e) {
			// Any failure, such as the package info lookup throwing, gives the caller null rather
			// than a partial string.
			ret = null;
		}
		return ret;
	}
}

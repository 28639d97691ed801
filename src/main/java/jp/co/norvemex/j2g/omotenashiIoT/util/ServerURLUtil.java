/*
 * Resolves server URLs, server host names, the API app name and the area id from Android
 * resources. The integer resource app_deploy_mode picks between release and debug values.
 * getServerURL builds a debug URL only when the mode is 0 and otherwise returns the release URL.
 * The other getters return the release value only when the mode is exactly 1 and the debug value
 * otherwise. getRealAreaId prefers an area id taken from a URL path and falls back to the
 * configured id.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class ServerURLUtil {
    /**
     * API server url getter
     */
    public static String getAPIServerURL(Context context) {
        // Both candidates are always read from resources; getServerURL decides which one ends up
        // in the result.
        return getServerURL(context,
                context.getString(R.string.server_basicauth_srvname_debug),
                context.getString(R.string.server_base_url_release));
    }

    /**
     * Resource server url getter
     */
    public static String getResourceServerURL(Context context) {
        return getServerURL(context,
                context.getString(R.string.server_basicauth_resource_srvname_debug),
                context.getString(R.string.server_resource_url_release));
    }

    /**
     * Nothing is read from the network; the result is either urlForRealDeploy unchanged or a URL
     * assembled from resource parts.
     */
    protected static String getServerURL(Context context,
                                      String urlTestServerName,
                                      String urlForRealDeploy) {
        // Check for target server(Debug or Release)
        if(context.getResources().getInteger(R.integer.app_deploy_mode)
                == 0) {
            String urlScheme = context.getString(R.string.server_basicauth_scheme);
            int urlSrvPort = context.getResources().getInteger(R.integer.server_basicauth_srvport);
            urlForRealDeploy = urlScheme + urlTestServerName + ":"
                    + urlSrvPort + "/";
        }

        return urlForRealDeploy;
    }

    public static String getServerBaseUrl(Context context) {
        // The release value is chosen only for a mode of exactly 1; 0 or any other value falls
        // through to the debug resource.
        return 1 == context.getResources().getInteger(R.integer.app_deploy_mode) ?
                context.getResources().getString(R.string.server_base_url_release) :
                context.getResources().getString(R.string.server_base_url_debug);
    }

    public static String getServerResorceUrl(Context context) {
        return 1 == context.getResources().getInteger(R.integer.app_deploy_mode) ?
                context.getResources().getString(R.string.server_resource_url_release) :
                context.getResources().getString(R.string.server_resource_url_debug);
    }

    public static String getBasicauthServerName(Context context) {
        return 1 == context.getResources().getInteger(R.integer.app_deploy_mode) ?
                context.getResources().getString(R.string.server_basicauth_srvname_release) :
                context.getResources().getString(R.string.server_basicauth_srvname_debug);
    }

    public static String getBasicouthRecorceServerName(Context context) {
        return 1 == context.getResources().getInteger(R.integer.app_deploy_mode) ?
                context.getResources().getString(R.string.server_basicauth_resource_srvname_release) :
                context.getResources().getString(R.string.server_basicauth_resource_srvname_debug);
    }

    /**
     * True for the hosts that are given the server's basic-auth credentials.
     */
    public static boolean isBasicauthServer(Context context, String host) {
        // Compares the host case-insensitively against both basic-auth names for the current mode;
        // a null host matches neither.
        return getBasicauthServerName(context).equalsIgnoreCase(host)
                || getBasicouthRecorceServerName(context).equalsIgnoreCase(host);
    }

    /**
     * Server API app name getter
     */
    public static String getServerApiAppName(Context context) {
        return 1 == context.getResources().getInteger(R.integer.app_deploy_mode) ?
                context.getResources().getString(R.string.server_api_appname_release) :
                context.getResources().getString(R.string.server_api_appname_debug);
    }

    public static int getAreaId(Context context) {
        return 1 == context.getResources().getInteger(R.integer.app_deploy_mode) ?
                context.getResources().getInteger(R.integer.area_id_release) :
                context.getResources().getInteger(R.integer.area_id_debug);
    }

    /**
     * Returns the path segment that follows "/resources/" in url, or the configured area id when
     * url is null or lacks that marker.
     */
    public static String getRealAreaId(Context context, String url) {
        String rtnStr;

        if(null != url && url.contains("/resources/")) {
            // 11 is the length of "/resources/", so the substring starts just after the first
            // occurrence; "/resources/12/list" gives "12/list", then "12". A URL ending right
            // after the marker yields an empty string.
            rtnStr = url.substring(url.indexOf("/resources/") + 11);
            // When no "/" follows the area segment, e.g. a URL ending in "/resources/12", the
            // remainder is the area id as is.
            int slashIndex = rtnStr.indexOf("/");
            if(slashIndex >= 0) {
                rtnStr = rtnStr.substring(0, slashIndex);
            }
        } else {
            // Concatenating with an empty string turns the int into its decimal text, e.g. 7
            // becomes "7".
            rtnStr = "" + getAreaId(context);
        }

        return rtnStr;
    }

    public static String getAPIVersion(Context context) {
        return context.getString(R.string.api_version);
    }
}

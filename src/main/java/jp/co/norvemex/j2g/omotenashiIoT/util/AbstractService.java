/*
 * Base service that gives subclasses the app's default SharedPreferences through getPrefs.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.Service;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class AbstractService extends Service {

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}

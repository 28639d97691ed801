/*
 * Empty abstract base that adds nothing to BroadcastReceiver.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.BroadcastReceiver;

public abstract class AbstractBroadcastReceiver extends BroadcastReceiver {
}

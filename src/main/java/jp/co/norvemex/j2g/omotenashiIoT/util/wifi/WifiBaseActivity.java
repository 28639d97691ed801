/*
 * Adds no members, so every subclass gets exactly BaseActivity's behavior.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;

public class WifiBaseActivity extends BaseActivity {
}

package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;

/**
 * Base of the Wi-Fi screens' fragments, the fragment counterpart of WifiBaseActivity.
 */
public class WifiBaseFragment extends BaseFragment {
}

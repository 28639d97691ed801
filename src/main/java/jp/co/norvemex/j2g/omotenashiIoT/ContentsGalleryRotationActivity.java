/*
 * Gallery variant for when the intent flags that it was opened from the contents detail screen. In
 * that case the activity finishes once the configuration turns portrait, and back-key presses are
 * consumed, so leaving is tied to rotating back to portrait. Without the flag it behaves like the
 * base gallery.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public class ContentsGalleryRotationActivity extends ContentsGalleryActivity {

    private boolean mCallFromContentsDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallFromContentsDetail = getIntent().getBooleanExtra("extraContentsGalleryCallFromContentsDetail", false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (mCallFromContentsDetail && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's ACTION_DOWN is consumed, and only with the flag set. Every other
        // event goes to the default dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_BACK:
                if(mCallFromContentsDetail) {
                    return true;
                }
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}

/*
 * Shadow of AssetManager's native list call that keeps only the first path segment of each name
 * Robolectric returns, in first-seen order, without repeats.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.res.AssetManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes Robolectric's AssetManager.list() answer as Android does. Robolectric 4.18.1 lists every
 * file below an asset folder with its nested path ("html/detail.html"), where Android lists only
 * the folder's own entries ("html"); the app copies asset folders recursively by that listing.
 */
@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE, isInAndroidSdk = false)
public class ShadowAssetDirListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // Robolectric's own listing comes first; a null answer is passed on unchanged.
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        // Insertion-ordered and without duplicates: "html/a.html" and "html/b.html" both reduce to
        // a single "html" entry, which keeps the place of the first.
        Set<String> children = new LinkedHashSet<>();
        for (String name : names) {
            children.add(name.split("/")[0]);
        }
        return children.toArray(new String[0]);
    }
}

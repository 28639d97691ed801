/*
 * Supplies the paths that the read-only provider opens, taken from the slideshow resources. A new
 * AppEnvironment is built from the provider's context for each request.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

/**
 * スライドショーの音楽ファイル (slideshow_resource kbn=1) を content://&lt;sound_content_provider_authorities&gt;/&lt;ファイル名&gt; で提供する.
 */
public class SoundContentProvider extends FileContentProvider {

    @Override
    protected String getFilePath(String name) {
        return new AppEnvironment(getContext()).getSlideshowResourceFilePath(name, 1);
    }
}

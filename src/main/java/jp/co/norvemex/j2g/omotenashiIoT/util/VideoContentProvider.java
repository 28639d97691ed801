/*
 * Maps a requested name to the downloaded video's path. A new AppEnvironment is built from the
 * provider's context for each request.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

/**
 * ダウンロード済みの動画ファイルを content://&lt;video_content_provider_authorities&gt;/&lt;動画名&gt; で提供する.
 */
public class VideoContentProvider extends FileContentProvider {

    @Override
    protected String getFilePath(String name) {
        return new AppEnvironment(getContext()).getVideoFilePath(name);
    }
}

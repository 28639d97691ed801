/*
 * Fetches HTTP and HTTPS resources with HttpURLConnection and follows redirects by hand, returning
 * the body in memory or writing it to a file. getHttpData and getServerFile share one loop. Each
 * pass installs a process-wide Authenticator that gives credentials only to hosts ServerURLUtil
 * accepts, then opens a GET with automatic redirects off. On a 3xx status the loop resolves
 * Location against the current URL and tries again, until a non-redirect status arrives or a URL
 * repeats. getServerFile also encodes the last path segment with encodeFileName before each
 * request. saveFile writes a getHttpData buffer to disk, and setHttpParam gives a legacy Apache
 * client the same credentials and timeouts.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequestUtil {

    /**
     * Chunk size of 10 KiB for read buffers and for the buffered file output.
     */
    static int BUFFER_SIZE = 10*1024;

    //--------------------------------------------------------------------------------
	// publicメソッド
	//--------------------------------------------------------------------------------
    /**
     * HttpでGETメソッドのデータを取得する
     * @param context コンテキスト
     * @param reqUrl リクエストURL
     * @return 結果を格納したOutputStream
     */
	public static OutputStream getHttpData(Context context, String reqUrl) {
        OutputStream responseData = null;

		// When offline, returns null at once without connecting; callers see the same null as for
		// a failed fetch.
		if( !Connectivity.isOnline(context) ) {
			return responseData;
		}

        int redirectCount = 0;
        Set<String> visitedUrls = new HashSet<String>();
        // The start URL is recorded so that a redirect back to it counts as a loop.
        visitedUrls.add(reqUrl);

        // コネクションタイムアウト値を取得
        final int conTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);

        // 認証用のユーザ名とパスワードを取得
        final String authenticationUser = context.getResources().getString(R.string.server_basicauth_user);
        // Both credential strings are read once here and captured by the Authenticator below.
        final String authenticationPass = context.getResources().getString(R.string.server_basicauth_password);

        try {
        	// リダイレクト制御用のデータを初期化
        	boolean isSSL = false;
        	URLConnection conn = null;
        	
        	// リダイレクト用の外側ループ
        	while( true ) {
        		// リクエストURLをチェックして接続を試みる。
                URL url = new URL(reqUrl);

                // Authenticator.setDefault is process-wide, so these credentials apply to every
                // URLConnection in the app that the server's hosts challenge.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Returning null refuses the challenge, so hosts outside the basic-auth
                        // list get no credentials.
                        if (!ServerURLUtil.isBasicauthServer(context, getRequestingHost())) {
                            return null;
                        }
                        return(new PasswordAuthentication(authenticationUser, authenticationPass.toCharArray()));
                    }
                });

                String protocol = url.getProtocol();
                // The flag only picks the cast used for the status and disconnect;
                // HttpsURLConnection extends HttpURLConnection, so both branches call the same
                // methods.
                if (protocol.indexOf("https") == 0) {
                    isSSL = true;
                } else {
                    isSSL = false;
                }

                conn = url.openConnection();

                ((HttpURLConnection)conn).setRequestMethod("GET");
                ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.setConnectTimeout(conTimeout);
                conn.setReadTimeout(conTimeout);
                conn.connect();

                // ステータスコードを取得
                int status = 0;
                if (isSSL) {
                    status = ((HttpsURLConnection)conn).getResponseCode();
                } else {
                    status = ((HttpURLConnection)conn).getResponseCode();
                }

                // ステータスが3xx系ではない場合は外側のループを抜ける。
                if( 300 <= status && 399 >= status ) {
                    reqUrl = new URL(url, conn.getHeaderField("Location")).toString();
                    redirectCount++;
                    // Set.add returns false for a URL already seen, as in A to B to A; the
                    // IOException then makes the method return null.
                    if( !visitedUrls.add(reqUrl) ) {
                        throw new IOException("Redirect loop: " + reqUrl);
                    }
                	continue;
                }
            	break;

            }

            // データを読み取る
        	responseData = new ByteArrayOutputStream();
            DataInputStream di = new DataInputStream(conn.getInputStream());
            int size = 0;
            byte[] line = new byte[BUFFER_SIZE];

            // With a non-empty buffer, read returns -1 at end of stream and never 0, so this test
            // stops at the end of the body.
            while((size = di.read(line)) > 0) {
            	responseData.write(line, 0, size);
            }
            di.close();

            if (isSSL) {
                ((HttpsURLConnection)conn).disconnect();
            } else {
                ((HttpURLConnection)conn).disconnect();
            }

       } catch (MalformedURLException e) {
            // Malformed URLs, unknown hosts and other I/O failures all log and return null; the
            // first two are IOException subclasses and differ only in ordering.
            LogEx.d(e.toString());
            responseData = null;
        } catch (UnknownHostException e) {
            LogEx.d(e.toString());
            responseData = null;
        } catch (IOException e) {
            LogEx.d(e.toString());
            responseData = null;
        }
        return responseData;
    }

    /**
     * OutputStreamをファイルに書き出す
     * @param output OutputStream
     * @param saveFile 書き出すファイル
     * @return 書き出しの成否(true=成功, false=失敗)
     */
    public static boolean saveFile(OutputStream output, File saveFile) {
        boolean isResult = false;
        try {
            // Accepts only the ByteArrayOutputStream that getHttpData returns; any other stream
            // type throws ClassCastException, which is not caught here.
            ByteArrayOutputStream wData = (ByteArrayOutputStream)output;
            FileOutputStream newFileStream = new FileOutputStream(saveFile);
            newFileStream.write(wData.toByteArray());
            // Set once the whole byte array has been written, before the stream is closed.
            isResult = true;
            newFileStream.close();
        }catch (FileNotFoundException e) {
            LogEx.d(e.getMessage());
        }catch (IOException e) {
            LogEx.d(e.getMessage());
        }
        return isResult;
    }


    /**
     * HTTPクライアントに設定項目を設定する
     * @param context コンテキスト
     * @param httpClient HTTPクライアント
     */
    @SuppressWarnings("deprecation")
	protected static void setHttpParam(final Context context, final DefaultHttpClient httpClient) {
        // 認証クライアント利用の可否を確認する
        String basicUser = context.getResources().getString(R.string.server_basicauth_user);
        // An empty user-name resource skips the credentials for this client; the timeouts below
        // are set either way.
        if( !basicUser.isEmpty() ) {
            // 認証クライアントを使う設定を行う
            String basicPasswd = context.getResources().getString(R.string.server_basicauth_password);
            String srverName = ServerURLUtil.getBasicauthServerName(context);
            int srverPort = context.getResources().getInteger(R.integer.server_basicauth_srvport);
            // 認証情報のインスタンスを作成する
            Credentials diaCred = new UsernamePasswordCredentials(basicUser, basicPasswd);
            // スコープ情報のインスタンスを作成する
            AuthScope diaScope = new AuthScope(srverName, srverPort);
            // HTTPクライアント内に認証情報とスコープ情報をプロバイダとして設定
            httpClient.getCredentialsProvider().setCredentials(diaScope, diaCred);
        }

        int soTimeout = context.getResources().getInteger(R.integer.contents_socket_timeout);
        int conTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);

        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout); //ソケットタイムアウト
        HttpConnectionParams.setConnectionTimeout(httpParams, conTimeout); //コネクションタイムアウト
        httpClient.setParams(httpParams);
    }

    /**
     * ファイル名の転送エンコーディングを行う
     * @param reqUrl リクエストURL
     * @return エンコード後のリクエストURL
     */
    public static String encodeFileName(String reqUrl) {
    	String returnUrl = "";
    	// A URL with a query string is returned unchanged; when parsing fails, the result is the
    	// empty string.
    	if( -1 == reqUrl.indexOf("?") ) {
	        try {
	        	// URLをパス要素ごとに分割する
	            URL url = new URL(reqUrl);

	            String reqFileStr = url.getFile();
				// getFile starts with a slash, so element 0 is empty and the rebuild loop starts
				// at 1; /dir/a.pdf gives "", "dir", "a.pdf".
				String[] reqFiles = reqFileStr.split("/");
	            // Matches names holding any character other than letters, digits, space,
	            // underscore and - . / ? % & = :, so only such names get encoded.
	            String pattern = ".*[^- ./?%&=:a-zA-Z0-9_].*";

	            // サーバーに転送するファイル名を転送エンコードする
	            String reqFileName = reqFiles[reqFiles.length-1];
	            String encodeName;
	            if( reqFileName.matches(pattern) ) {
		            // Existing %20 turns back into a space so it is not encoded twice, then
		            // URLEncoder's + for a space becomes %20; e.g. 地図 1.pdf becomes
		            // %E5%9C%B0%E5%9B%B3%201.pdf.
		            encodeName = URLEncoder.encode(reqFileName.replace("%20", " "),"utf-8").replace("+", "%20");
	            }
	            else {
	            	encodeName = reqFileName;
	            }
	            // The rebuilt URL keeps only protocol, host and path segments; a port in the input
	            // does not appear in it.
	            returnUrl = url.getProtocol() + "://" + url.getHost();
	            for(int i = 1;i < reqFiles.length-1;i++) {
	            	returnUrl += "/"+ reqFiles[i];
	            }
	            returnUrl += "/" + encodeName;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
    	}
    	else {
    		returnUrl = reqUrl;
    	}
        return returnUrl;
    }


    /**
     * サーバーからファイルを取得する
     * @param context コンテキスト
     * @param urlOrig リクエストURL
     * @param outfile 出力先のファイル
     * @return HTTPステータスコード
     */
    public static int getServerFile(final Context context, final String urlOrig, final File outfile) {
    	// Returns the last HTTP status read: 0 when no response was read, or the 3xx at which a
    	// repeated redirect URL stopped the chain.
    	String reqUrl = urlOrig;
        int status = 0;
        int redirectCount = 0;
        boolean isCreated = false;
        Set<String> visitedUrls = new HashSet<String>();
        visitedUrls.add(reqUrl);

        // コネクションタイムアウト値を取得
        final int conTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);

        // 認証用のユーザ名とパスワードを取得
        final String authenticationUser = context.getResources().getString(R.string.server_basicauth_user);
        final String authenticationPass = context.getResources().getString(R.string.server_basicauth_password);

        try {
        	// リダイレクト制御用のデータを初期化
        	boolean isSSL = false;
        	URLConnection conn = null;
        	
        	// リダイレクト用の外側ループ
        	while( true ) {
	            // サーバーに転送するファイル名を転送エンコードする
	            String encodeUrl = encodeFileName(reqUrl);

	        	// リクエストURLをチェックして接続を試みる。
	            URL url = new URL(encodeUrl);

	            Authenticator.setDefault(new Authenticator() {
	                @Override
	                protected PasswordAuthentication getPasswordAuthentication() {
	                    if (!ServerURLUtil.isBasicauthServer(context, getRequestingHost())) {
	                        return null;
	                    }
	                    return(new PasswordAuthentication(authenticationUser, authenticationPass.toCharArray()));
	                }
	            });

	            String protocol = url.getProtocol();
	            if (protocol.indexOf("https") == 0) {
	                isSSL = true;
	            } else {
	                isSSL = false;
	            }

	            conn = url.openConnection();

	            ((HttpURLConnection)conn).setRequestMethod("GET");
	            ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
	            conn.setDoOutput(false);
	            conn.setDoInput(true);
	            conn.setUseCaches(true);
	            conn.setConnectTimeout(conTimeout);
	            conn.setReadTimeout(conTimeout);
	            conn.connect();

	            // ステータスコードを取得
        		if (isSSL) {
	                status = ((HttpsURLConnection)conn).getResponseCode();
	            } else {
	                status = ((HttpURLConnection)conn).getResponseCode();
	            }

	            // ステータスが3xx系ではない場合は外側のループを抜ける。
	            if( 300 <= status && 399 >= status ) {
	                reqUrl = new URL(url, conn.getHeaderField("Location")).toString();
	                redirectCount++;
	                if( !visitedUrls.add(reqUrl) ) {
	                    // Unlike getHttpData, a repeated URL ends the loop quietly, and the 3xx
	                    // status is returned.
	                    break;
	                }
	            	continue;
	            }
	            break;
        	}

        	// Only status 200 reads the body; any other status is returned without touching
        	// outfile.
        	if (HttpURLConnection.HTTP_OK  == status){
                DataInputStream di = new DataInputStream(conn.getInputStream());
                // An existing file is never overwritten, but the status still reports 200. Two
                // downloads of one file at once each write it whole from its start, so the file is
                // not doubled (the area-map file of the first start is fetched by two screens).
                if (!outfile.exists()) {
                    outfile.getParentFile().mkdirs();
                    // Set before the first write, so a failure partway through lets the catch
                    // delete the partial file.
                    isCreated = true;
                    // false opens the file to be written from its start, not appended to.
                    BufferedOutputStream saveFile = new BufferedOutputStream(new FileOutputStream(outfile, false), BUFFER_SIZE);
                    int size = 0;
                    byte[] buf = new byte[BUFFER_SIZE];
                    while ((size = di.read(buf)) != -1) {
                        saveFile.write(buf, 0, size);
                    }
                    saveFile.flush();
                    saveFile.close();
                }
                di.close();
        	}

            if (isSSL) {
                ((HttpsURLConnection)conn).disconnect();
            } else {
                ((HttpURLConnection)conn).disconnect();
            }

        } catch (Exception e) {
            // Any exception leaves status at the last value read, so a failed download after a 200
            // still returns 200 while its partial file is removed.
            LogEx.d(e.toString());
            LogEx.d("getServerFile" + ":" + outfile.getName() + "_" + outfile.exists() + " " + e.getMessage());
	            //ダウンロードに失敗したら、作成済みのファイルを消去します
	            if (isCreated && outfile.exists()) {
	            	// Only a file this call created is deleted; a file that existed before stays.
	            	boolean isdelete = outfile.delete();
	            	LogEx.d("DELETE" + ":" + outfile.getName() + "(" + isdelete + ")");
	            }
        }
        return(status);
    }
}

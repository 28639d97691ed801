/*
 * Carries one request's outcome: the caller's tag, HTTP status, body text and a point value.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp;

public class BackgroundHTTPResult {
    public BackgroundHTTPResult(){
        info = null;
        responseData = "";
        newPoint = -1;
    }
    public String info;
    public String responseData;
    public int newPoint;
    public int response;
}

/*
 * Pulls the gateway parameter block out of a probe or reply page into a flat map from element name
 * to trimmed text, which callers read after parseContent. Everything before the first
 * "<WISPAccessGatewayParam" is skipped, so surrounding HTML does not matter, and parsing stops at
 * that element's end tag.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WISPrContentParser {
	/**
	 * Null until parseContent runs; each call builds a new map, so values from different pages
	 * never mix.
	 */
	HashMap<String, String> paramWISPrMap;
	
	public void parseContent(String content) {
		paramWISPrMap = new HashMap<String, String>();
		
		int startIndex = content.indexOf("<WISPAccessGatewayParam");
		if(startIndex >= 0) {
			
			String strWISPr = content.substring(startIndex);
			
			XmlPullParser parser;

			try {
				parser  = XmlPullParserFactory.newInstance().newPullParser();
				// Relaxed mode lets the parser accept markup that is not strictly well-formed XML.
				parser.setFeature(Xml.FEATURE_RELAXED, true);
				parser.setInput(new StringReader(strWISPr));
			
				boolean isInWISPr = false;
				String curTagName = "";
				while(true) {
					int event = parser.next();
					if(event == XmlPullParser.END_DOCUMENT) {
						break;
					} else if(event == XmlPullParser.START_TAG) {
						curTagName = parser.getName();
						if(curTagName.equals("WISPAccessGatewayParam")) {
							isInWISPr = true;
							// The block's own name is stored as the marker that isWISPrDetected
							// checks.
							paramWISPrMap.put(curTagName, "");
						}
					} else if(event == XmlPullParser.TEXT) {
						if(isInWISPr && curTagName != null) {
							// Nesting is flattened: <Proxy><LoginURL>u</LoginURL></Proxy> stores
							// LoginURL=u, and a repeated name keeps its last text.
							String text = (parser.getText().replace("\r\n", "")).replace("\r", "").replace("\n", "").trim();
							paramWISPrMap.put(curTagName, text);
						}
					} else if(event == XmlPullParser.END_TAG) {
						// Clearing the name keeps whitespace between tags from overwriting the
						// value just stored.
						curTagName = null;
						if(parser.getName().equals("WISPAccessGatewayParam")) {
							break;
						}
					}
				}
			} catch(Exception e) {
				// On error the map keeps whatever was read so far, so detection can succeed with
				// some parameters missing.
				e.printStackTrace();
			}
		}
	}
	
	public String get(String paramName) {
		String ret = null;
	
		if(paramWISPrMap == null) {
		} else {
			ret = paramWISPrMap.get(paramName);
		}
		
		return ret;
	}
	
	public Set<String> keySet() {
		Set<String> ret = null;
	
		if(paramWISPrMap == null) {
			ret = new HashSet<String>();
		} else {
			// Returns the map's live key view, not a copy.
			ret = paramWISPrMap.keySet();
		}
		
		return ret;
	}
	
	
	public boolean isWISPrDetected() {
		boolean ret;
		if(paramWISPrMap == null) {
			ret = false;
		} else {
			ret = paramWISPrMap.containsKey("WISPAccessGatewayParam");
		}
		return ret;
	}
}

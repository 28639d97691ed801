/*
 * Shows an RSSParser's items as list cells whose title is wrapped to at most two lines and ended
 * with "..." when longer. The constructor creates the parser with the caller's fetch handler.
 * getCount and getView read the parser's item list directly rather than the adapter's own storage,
 * so the list shows whatever the parser has collected. Wrapping measures text against the width
 * left after the margins and indicator.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.rss;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class RSSListArrayAdapter extends ArrayAdapter<RSSParser.RSSItem> {

    Context context;
    LayoutInflater inflater;
    String rssURL;

    String channelTitle;

    /**
     * Width passed in by the caller, in the same units as the dimension resources that
     * getTextViewTitleWidth subtracts from it.
     */
    float windowWidth;

    RSSParser rssParser;

    public RSSListArrayAdapter(Context context, String rssURL, float windowWidth, RSSParser.OnRSSFetchFinishedHandler rssHandler) {

        super(context, 0);
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rssURL = rssURL;
        this.windowWidth = windowWidth;
        rssParser = new RSSParser(context, rssURL, rssHandler);

    }

    @Override
    public int getCount() {
        // Zero until a fetch has added items to the parser's list.
        return rssParser.getArrayRSSItem().size();  //RSS ITEM の SIZE を取得
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            view = inflater.inflate(R.layout.item_rss_list_cell, null);
        }

        TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
        textViewTitle.setMaxLines(2);


        RSSParser.RSSItem item = rssParser.getArrayRSSItem().get(position);
        String title = item.title;
        if(title == null || title.trim().length() == 0) {
            // タイトルが無い場合はdescriptionからタグを除いた文字列を使用
            title = item.description == null ? "" : item.description.replaceAll("<(\"[^\"]*\"|'[^']*'|[^'\">])*>", "");
        }
        textViewTitle.setText(getNewLineAddedString(title, textViewTitle, 2));

        return view;
    }

    protected String getNewLineAddedString(String source, TextView textViewTitle, int maxLine) {
        float widthTitle = getTextViewTitleWidth();
        StringBuffer tempBuff = new StringBuffer();
        StringBuffer returnBuff = new StringBuffer();
        int lineNum = 0;

        for(int i = 0; i < source.length(); i++) {

            tempBuff.append(source.substring(i,i+1));
            float width = getTextWidth(tempBuff.toString(),  textViewTitle);
            if(width > widthTitle) {
                tempBuff.deleteCharAt(tempBuff.length() - 1);
                if(returnBuff.length()>0){
                    returnBuff.append(System.getProperty("line.separator"));
                }

                lineNum++;
                if(lineNum>=maxLine) {
                    while(getTextWidth(tempBuff.toString()+"...",  textViewTitle) > widthTitle){
                        tempBuff.deleteCharAt(tempBuff.length() - 1);
                    }
                    if(tempBuff.length() > 0) {
                        tempBuff.deleteCharAt(tempBuff.length() - 1);
                    }
                    returnBuff.append(tempBuff.toString()+"...");
                    return returnBuff.toString();
                }

                returnBuff.append(tempBuff.toString());
                tempBuff.setLength(0);
                tempBuff.append(source.substring(i,i+1));
            }
        }
        // Adds a separator only when earlier lines exist.
        if(returnBuff.length()>0){
            returnBuff.append(System.getProperty("line.separator"));
        }
        returnBuff.append(tempBuff.toString());

        return returnBuff.toString();
    }


    /**
     * 画面幅から、テキスト表示領域の幅を算出
     */
    protected float getTextViewTitleWidth(){
        // For example, a window width of 1080 with dimensions of 16, 24 and 8 leaves 1080 - 16 -
        // 24 - 16 = 1024 for the text.
        return windowWidth
                - context.getResources().getDimension(R.dimen.rss_list_text_margin_left)
                - context.getResources().getDimension(R.dimen.rss_list_indicator_size)
                - context.getResources().getDimension(R.dimen.rss_list_indicator_margin) * 2;
    }

    /**
     * テキストの描画時の幅を取得
     */
    protected float getTextWidth(String text, TextView textView) {

        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        paint.setTypeface(textView.getTypeface());
        return paint.measureText(text);

    }

    public RSSParser getRSSParser() {
        return rssParser;
    }

}

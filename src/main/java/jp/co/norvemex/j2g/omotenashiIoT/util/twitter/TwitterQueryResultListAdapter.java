/*
 * Adapts Twitter search results to a ListView of tweet cells. Tweets from each QueryResult passed
 * to setQueryResult are appended to one growing list, while the latest QueryResult decides through
 * hasNext whether an extra trailing cell is shown for the next page. Cells without a tweet show a
 * loading layout instead of content. Tweet cells get their text filled, button clicks forwarded by
 * position to the ListButtonHandlers, and icons loaded through TwitterIconDownloader.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.twitter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import twitter4j.QueryResult;
import twitter4j.Status;

/**
 * Twitterの検索結果をListViewに表示させるクラスです。<BR>
 */
public class TwitterQueryResultListAdapter extends BaseAdapter {

    /** コンテキスト */
    Context context;
    
    /** レイアウトインフレータ */
    LayoutInflater inflater;
    
    /** Twitterの検索結果 */
    QueryResult queryResult;

    /** Twitterのツイートのリスト */
    ArrayList<Status> statusList;

    /** Twitterのボタンハンドラ */
    ListButtonHandlers listButtonHandlers;
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param queryResult 検索結果
     * @param handlers Twitterの操作ハンドラー
     */
    public TwitterQueryResultListAdapter(Context context,
                                            QueryResult queryResult,
                                            ListButtonHandlers handlers) {
        this.context = context;
        // レイアウトインフレータを取得する
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null result here leaves statusList null, which getCount and getView treat as the first
        // load still pending.
        setQueryResult(queryResult);
        listButtonHandlers = handlers;
    }

    /**
     * リストビューの検索結果を設定します。<br>
     * @param queryResult 検索結果
     */
    public void setQueryResult(QueryResult queryResult) {
        // Only the latest result is kept, but its tweets are appended to the existing list, so
        // calling this once per page accumulates pages: 20 tweets and then 15 give 35; nothing in
        // this class removes earlier tweets.
        this.queryResult = queryResult;
        if (queryResult != null) {
            if (statusList == null) {
                statusList = new ArrayList<Status>();
            }
            statusList.addAll(queryResult.getTweets());
        }
    }

    /**
     * リストビューの検索結果を取得します。<br>
     * @return 検索結果
     */
    public QueryResult getQueryResult() {
        return queryResult;
    }

    /**
     * リストビューのツイート数を取得します。<br>
     * @return ツイート数
     */
    public int getTweetCount() {
        // Call only after a non-null result has been set; before that statusList is null.
        return statusList.size();
    }
    
    /**
     * リストビューの指定indexのツイートを取得します。<br>
     * @return ツイート
     */
    public Status getTweet(int index) {
        // Indexes past the end give null, and the null check also covers the state before any
        // result is set.
        if (statusList != null && statusList.size() > index) {
            return statusList.get(index);
        }
        else {
            return null;
        }
    }
    
    /**
     * Example: 20 tweets with hasNext true give 21 cells, and position 20 becomes the trailing
     * cell drawn by the loading branch of getView; with hasNext false the count is 20.
     */
    @Override
    public int getCount() {
        // 未取得の場合はロード中表示用に要素数1にする
    	if (statusList == null) {
    		// With no result yet, one cell is reported so the loading message can be shown.
    		return 1;
    	} else if (queryResult.hasNext()) {
    		// 次のIDが存在する（次のタイムラインが読める）場合は、「もっと見る」のためにセルを一つ追加
            return statusList.size() + 1;
    	} else {
    		return statusList.size();
    	}
    }
    
    @Override
    public Object getItem(int position) {
        // Positions beyond the tweets, such as the trailing cell, give null.
        if (statusList != null && statusList.size() > position) {
            return statusList.get(position);
        }
        else {
            return null;
        }
    }
    
    @Override
    public long getItemId(int position) {
        // The trailing or loading cell gets -1, since it has no tweet id.
        if (statusList != null && statusList.size() > position) {
            return statusList.get(position).getId();
        }
        else {
            return -1;
        }
    }

    /**
     * この関数はレイアウトファイルから、データ構造に適したViewを作り出します。<br>
     * @param position 表示対象のポジション
     * @param convertView リサイクルのViewオブジェクト
     * @param parent 親要素
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // 再利用できるViewがあればそれを使う
        if (convertView != null) {
            // A recycled view keeps the visibility and text of its previous position, so each
            // branch below sets both layouts' visibility again.
            view = convertView;
        }
        else {
            // 再利用できるViewがないので新たに生成する
            view = inflater.inflate(R.layout.item_twitter_search_timeline_cell, null);
        }

        // Viewからテキストフィールドを得る
        View viewContent = (View) view.findViewById(R.id.viewContent);
        View viewLoading = (View) view.findViewById(R.id.viewLoading);
        TextView textViewNames = (TextView) view.findViewById(R.id.textViewNames);
        TextView textViewSince = (TextView) view.findViewById(R.id.textViewSince);
        TextView textViewTweet = (TextView) view.findViewById(R.id.textViewTweet);
        TextView textViewTweetURL = (TextView) view.findViewById(R.id.textViewTweetURL);
        TextView textViewHiddenImageURL = (TextView) view.findViewById(R.id.textViewHiddenImageURL);
        TextView textViewEmptyMessage = (TextView) view.findViewById(R.id.textViewEmptyMessage);
        Button buttonRetweet = (Button) view.findViewById(R.id.buttonRetweet);
        Button buttonReply = (Button) view.findViewById(R.id.buttonReply);
        Button buttonFavorite = (Button) view.findViewById(R.id.buttonFavorite);
        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        
        // スクロールさせる
        textViewNames.setHorizontallyScrolling(true);
        
        // 長い場合は末尾を「…」にする
        textViewNames.setEllipsize(TextUtils.TruncateAt.END);
        
        // 実際の要素を表示
        if ((statusList != null) && (position < statusList.size())) {

            // 表示する項目が存在する場合（取得済の場合）
            viewContent.setVisibility(View.VISIBLE);
            viewLoading.setVisibility(View.GONE);

            // データ構造から該当するツイートを取り出す
            Status tweet = statusList.get(position);
            
            // テキストフィールドにデータをセット
            // 名前とscreen_nameを取得
            textViewNames.setText(tweet.getUser().getName() + " @" + tweet.getUser().getScreenName());
            // TwitterTimeUtil turns the creation time into a relative label of seconds, minutes or
            // hours, or into a formatted date once a day has passed.
            textViewSince.setText(TwitterTimeUtil.getTimeString(context, tweet.getCreatedAt()));
            textViewTweet.setText(tweet.getText());
            textViewTweetURL.setText(getTweetPermalink(tweet));
            // The profile image URL is stored in this hidden view so TwitterIconDownloader can
            // check, when a download finishes, that the cell still belongs to this tweet.
            textViewHiddenImageURL.setText(tweet.getUser().getProfileImageURL());
            
            // ボタンのクリックは外部のハンドラをpositionを引数にして起動する（ハンドラもポジションを見て判断）
            buttonRetweet.setOnClickListener(new View.OnClickListener() {
                // Listeners are recreated on every bind so the captured position matches the tweet
                // now in the cell; a handler can map that position back through getTweet or
                // getTweetPermalink.
                @Override
                public void onClick(View v) {
                    if (listButtonHandlers != null) {
                        listButtonHandlers.onClickButtonRetweet(v, position);
                    }
                }
            });
            buttonReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listButtonHandlers != null) {
                        listButtonHandlers.onClickButtonReply(v, position);
                    }
                }
            });
            buttonFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listButtonHandlers != null) {
                        listButtonHandlers.onClickButtonFavorite(v, position);
                    }
                }
            });

            // アイコンの表示
            TwitterIconDownloader iconDownloader = new TwitterIconDownloader();
            // The whole cell view is passed because the downloader looks up both the icon view and
            // the hidden URL view inside it.
            iconDownloader.downloadTwitterIcon(view, tweet.getUser().getProfileImageURL());
        }
        // 未取得、または「もっと見る」用のセルの場合(ロード中とみなす)
        else {
            // 表示する項目が存在しない場合（未取得の場合）
            viewContent.setVisibility(View.GONE);
            viewLoading.setVisibility(View.VISIBLE);
            // Any icon left from a previous tweet in this recycled cell is cleared.
            imageViewIcon.setImageBitmap(null);
            // A null list means the first load is pending; otherwise this is the trailing cell
            // shown while hasNext is true, and it gets the str12_1 text.
            if (statusList == null) {
                textViewEmptyMessage.setText(R.string.twitter_loading);
            }
            else {
                textViewEmptyMessage.setText(R.string.str12_1);
            }
        }
        return view;
    }    

    /**
     * 指定のツイートのPermalinkを作成します。<br>
     * @param tweet ツイート
     * @return PermalinkのURL
     */
    public String getTweetPermalink(Status tweet) {
        if (tweet == null) {
            return null;
        }
        else {
            String permalinkURL = "http://twitter.com/" + 
                                        tweet.getUser().getScreenName() +
                                        "/status/" +
                                        tweet.getId();
            return permalinkURL;
        }
    }

    /**
     * 指定のツイートのPermalinkを作成します。<br>
     * @param index ツイートのindex
     * @return PermalinkのURL
     */
    public String getTweetPermalink(int index) {
        // An index outside the list gives a null tweet and therefore a null permalink.
        Status tweet = getTweet(index);
        return getTweetPermalink(tweet);
    }

    /**
     * Twitterのリスト内のボタンを押した時の処理を行うインターフェースです。<br>
     */
    public interface ListButtonHandlers {
        /**
         * リツイートボタン押下のハンドリングを行います。<br>
         * @param view ボタンView
         * @param index view内のポジション
         */
        void onClickButtonRetweet(View view, int index);
        /**
         * 返信ボタン押下のハンドリングを行います。<br>
         * @param view ボタンView
         * @param index view内のポジション
         */
        void onClickButtonReply(View view, int index);
        /**
         * お気に入りツイートボタン押下のハンドリングを行います。<br>
         * @param view ボタンView
         * @param index view内のポジション
         */
        void onClickButtonFavorite(View view, int index);
    }
}

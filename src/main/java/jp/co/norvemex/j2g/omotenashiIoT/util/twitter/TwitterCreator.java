/*
 * Builds a twitter4j Twitter client from consumer credentials held in string resources and adds
 * the access token pair saved in default shared preferences when one exists, so the returned
 * client is authorized after a completed login and unauthorized otherwise.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * TwitterのAPIを制御するTwitterオブジェクトを作成するユーティリティクラスです。<BR>
 */
public class TwitterCreator {

    /**
     * Twitterオブジェクトを作成します。<br>
     * @param context Context
     * @return Twitterオブジェクト
     */
    public static Twitter createTwitter(Context context) {

        // Twitterオブジェクトの作成（独自のキーを利用）
        ConfigurationBuilder conf = new ConfigurationBuilder(); 
        conf.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key)); 
        conf.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret)); 

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // すでに認証されていれば設定する
        if(pref.contains("keyTwitterAccessToken")) {
            // Only the token key is checked; if the secret key is absent, its value falls back to
            // an empty string.
            conf.setOAuthAccessToken(pref.getString("keyTwitterAccessToken", ""));
            conf.setOAuthAccessTokenSecret(pref.getString("keyTwitterAccessTokenSecret", "")); 
        }

        Configuration twitterConf = conf.build();
        final TwitterFactory twitterFactory = new TwitterFactory(twitterConf);
        return  twitterFactory.getInstance();
    }
}

package jp.co.norvemex.j2g.omotenashiIoT.util.twitter;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

/**
 * Twitterのタイムライン表示にも利用する時間をTwitterのUI通りに表すユーティリティクラスです。<BR>
 */
public class TwitterTimeUtil {

    /**
     * ツイートのタイムラインに表す時間表示の文字列を取得します。<br>
     * 時間表示の文字列としては以下のものを表し、引数の日付が関数実行時から何時間前（何分前）か で表示します。<br>
     * <br>
     * 式（上記括弧は文字列置換)<br>
     * 　0秒～　4秒　　   無条件に「たった今」<br>
     * 　5秒～ 59秒　:　　[何秒前]　<br>
     * 　1分～ 59分 ： 　　[何分前]　<br>
     * 60分～       : 　　[何時間前] <br>
     * 24時間～  　　:   twitter_timediff_format_other の書式の日付<br>
     * <br>
     * @param context Context
     * @param date 関数実行時から何時間前（何分前）を表すかを計算するDate型の引数（Date）
     * @return 該当する時間表示の文字列
     */
    public static String getTimeString(Context context, Date date){

        Date nowDate = new Date();
        // 時間差を取得 = 現在時刻のリアルタイム(ミリ秒) - 引数の日付のリアルタイム(ミリ秒) / 1000 （単位 秒）
        long timeDiffSec = (nowDate.getTime() - date.getTime()) / 1000;
        String timeDiffString;
        
        // 5秒未満なら無条件に「たった今」
        if (timeDiffSec < 5) {
            timeDiffString = context.getString(R.string.twitter_timediff_now);
        }
        // [5秒] - [60秒](=1分) 未満
        else if (timeDiffSec < 60){
            timeDiffString = StringUtil.format(
                                    context.getString(R.string.twitter_timediff_second), 
                                    timeDiffSec);
        }
        // [1分] - [1時間] - 1未満
        // 1時間未満の場合、「X分前」
        else if (timeDiffSec / 60 < 60){
            timeDiffString = StringUtil.format(
                                    context.getString(R.string.twitter_timediff_minute),
                                    timeDiffSec / 60);
        }
        // [1時間] - [24時間](=1日) 未満
        // １日未満なら「X時間前」
        else if ((timeDiffSec / 3600) < 24){
            timeDiffString = StringUtil.format(
                                    context.getString(R.string.twitter_timediff_hour),
                                    timeDiffSec / 3600);
        }
        // 24時間以上なら、日時のみ  
        else {
            // 日付のみを表示
            SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.twitter_timediff_format_other));
            timeDiffString = formatter.format(date);
        }
        return timeDiffString;
        
    }
}

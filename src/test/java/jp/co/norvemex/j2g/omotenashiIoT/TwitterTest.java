/*
 * Walks the Twitter topic end to end against the local server: it adds and opens the topic, signs
 * in through the authorization page and reads the tag's search timeline and its next page. It then
 * retweets, likes and replies, and checks what the server recorded after each action. tweets()
 * loads the server's TwitterApi class through the system class loader and calls its static
 * tweets() reflectively.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Twitter topic: sign-in through the authorization page, the tag's timeline, retweet, like and reply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterTest {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    private static String texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView()).toString();
    }

    /** What the local server's Twitter stand-in kept (TwitterApi.tweets). */
    @SuppressWarnings("unchecked")
    private static List<String> tweets() throws Exception {
        // Entries are pipe-separated. The asserts below show the first field is the tweet id, then
        // user and text; the fourth and fifth fields hold the id replied to and the id retweeted
        // (-1 when none), and the last field is the liked flag.
        return (List<String>) Class.forName("localserver.TwitterApi", true, ClassLoader.getSystemClassLoader())
                .getMethod("tweets").invoke(null);
    }

    @Test
    public void signInTimelineRetweetLikeReply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner runner = AppRunner.startOnTop();
        // The topic name is stepped twice, once in the "+" list and once more; only then does the
        // authorization page appear.
        runner.step("+");
        runner.settle();
        runner.step("Old Town Tweets");
        runner.settle();
        runner.step("Old Town Tweets");
        runner.settle();
        assertTrue(runner.current().toString(), runner.current() instanceof TwitterAuthActivity);
        assertTrue(texts(runner), texts(runner).contains("Authorize app"));
        runner.step("Authorize app");
        runner.settle();
        // Authorizing must store an access token in the default preferences before the timeline
        // opens.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("keyTwitterAccessToken", null));
        assertTrue(runner.current().toString(), runner.current() instanceof TwitterSearchTimelineActivity);
        String timeline = texts(runner);
        assertTrue(timeline, timeline.contains("The Hill Temple bell rings at noon #oldtown #temples"));
        // The timeline holds only the tag's tweets, so a tweet tagged #riverside must not appear.
        assertTrue(timeline, !timeline.contains("#riverside"));

        android.widget.ListView list = runner.current().findViewById(R.id.listViewContent);
        // Selecting the last row brings the "Loading more…" footer into view so the next step can
        // tap it and fetch the next page.
        list.setSelection(list.getCount() - 1);
        runner.settle();
        runner.step("Loading more…");
        runner.settle();
        assertTrue(texts(runner), texts(runner).contains("Lanterns are up on Market Street tonight #oldtown"));

        int kept = tweets().size();
        runner.step("Retweet");
        runner.settle();
        runner.step("Like");
        runner.settle();
        List<String> now = tweets();
        // A retweet adds one entry but a like only flips the liked flag on tweet 105, so the count
        // rises by exactly one.
        assertEquals(kept + 1, now.size());
        // The new entry is the retweet: no reply target, retweeted id 105, not liked.
        assertTrue(now.toString(), now.get(kept).endsWith("|-1|105|false"));
        assertTrue(now.toString(), now.contains("105|oldtown_guide|The Hill Temple bell rings at noon #oldtown #temples|-1|-1|true"));

        runner.step("Reply");
        runner.settle();
        assertTrue(runner.current() instanceof TwitterTweetActivity);
        // A "#id=text" step types the text into the view with that id.
        runner.step("#editTextTweet=@oldtown_guide Thanks!");
        runner.step("Tweet");
        runner.settle();
        now = tweets();
        // The reply gets the next id after the retweet, for example retweet 200 gives reply 201,
        // and it records 105 as the tweet replied to.
        long retweet = Long.parseLong(now.get(kept).split("\\|")[0]);
        assertEquals((retweet + 1) + "|visitor|@oldtown_guide Thanks!|105|-1|false", now.get(now.size() - 1));
    }
}

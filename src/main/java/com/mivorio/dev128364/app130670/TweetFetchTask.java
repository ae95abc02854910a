/*
 * Loads one page of tweets off the UI thread with twitter4j and reports the outcome to a
 * TweetFetchListener. onPreExecute reads the stored retry time on the UI thread. doInBackground
 * either skips the network while that time lies ahead, or fetches statuses and converts them to
 * Tweets. onPostExecute then makes one report: a rate limit, which is also stored back through
 * setRetryTime, or an optional error message followed by onTweetsLoaded. The retryTime and error
 * fields carry the background result to onPostExecute, so an instance serves one execution.
 */
package com.mivorio.dev128364.app130670;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fetches one page of a user's timeline, or of one of the user's lists, and hands it to the listener
 * on the UI thread. Parameters: the screen name and the list slug ("" for the user timeline).
 * While a stored rate-limit retry time lies ahead, it asks no network and reports the limit again.
 */
public class TweetFetchTask extends AsyncTask<String, Void, List<Tweet>> {

    /** The screen that shows the tweets. */
    public interface TweetFetchListener {
        /** The stored retry time (epoch milliseconds as text), or "" if none. */
        String getRetryTime();

        void setRetryTime(String retryTime);

        void onRateLimitExceeded(Date retryTime);

        void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> images, boolean newer, Paging paging);

        void showMessage(String message);
    }

    /** Images shared with the screen; rows show no images, so a fetch adds none. */
    private final ConcurrentHashMap<String, String> cache;
    private final TweetFetchListener listener;
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessTokenSecret;
    private final Paging paging;
    private final boolean newer;

    /**
     * Epoch milliseconds; a value above 0 after the run means a rate limit is reported instead of
     * tweets.
     */
    private long retryTime;
    private final HashMap<String, String> images = new HashMap<String, String>();
    /**
     * Set only on a failure that is not a rate limit; onPostExecute shows it before passing the
     * null list on.
     */
    private String error;

    public TweetFetchTask(ConcurrentHashMap<String, String> cache, TweetFetchListener listener,
            String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret,
            Paging paging, boolean newer) {
        this.cache = cache;
        this.listener = listener;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.paging = paging;
        this.newer = newer;
    }

    @Override
    protected void onPreExecute() {
        String stored = listener.getRetryTime();
        // A missing, empty or unparseable value leaves retryTime at 0, so the fetch goes ahead.
        if (stored != null && !stored.isEmpty()) {
            try {
                retryTime = Long.parseLong(stored);
            } catch (NumberFormatException e) {
                retryTime = 0;
            }
        }
    }

    @Override
    protected List<Tweet> doInBackground(String... params) {
        // Still limited: no request is made, and the unchanged retryTime makes onPostExecute
        // report the same limit again.
        if (retryTime > System.currentTimeMillis()) {
            return null;
        }
        // A retry time already in the past is cleared here, so it is not reported again after a
        // successful fetch.
        retryTime = 0;
        ConfigurationBuilder conf = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        // An absent or empty access token selects application-only auth; otherwise the user's
        // token pair signs the requests.
        boolean applicationOnly = accessToken == null || accessToken.isEmpty();
        if (applicationOnly) {
            conf.setApplicationOnlyAuthEnabled(true);
        } else {
            conf.setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret);
        }
        Twitter twitter = new TwitterFactory(conf.build()).getInstance();
        // A null paging asks for the default first page, but onTweetsLoaded still receives the
        // original, possibly null, paging.
        Paging page = paging != null ? paging : new Paging();
        String screenName = params[0];
        String listName = params.length > 1 ? params[1] : "";
        try {
            // Application-only auth must obtain its bearer token before the first timeline call.
            if (applicationOnly) {
                twitter.getOAuth2Token();
            }
            ResponseList<twitter4j.Status> statuses = listName != null && !listName.isEmpty()
                    ? twitter.getUserListStatuses(screenName, listName, page)
                    : twitter.getUserTimeline(screenName, page);
            List<Tweet> tweets = new ArrayList<Tweet>();
            for (twitter4j.Status status : statuses) {
                tweets.add(new Tweet(status.getId(), status.getText(), status.getUser().getName(),
                        status.getUser().getScreenName(), status.getCreatedAt()));
            }
            return tweets;
        } catch (TwitterException e) {
            if (e.exceededRateLimitation()) {
                RateLimitStatus limit = e.getRateLimitStatus();
                // getResetTimeInSeconds is in epoch seconds, so 1,700,000,000 becomes
                // 1,700,000,000,000 ms. Without a status, the wait is now plus Retry-After
                // seconds, with a negative value counting as 0, which still leaves retryTime above
                // 0.
                retryTime = limit != null ? limit.getResetTimeInSeconds() * 1000L
                        : System.currentTimeMillis() + Math.max(e.getRetryAfter(), 0) * 1000L;
            } else if (e.getErrorMessage() != null) {
                error = e.getErrorMessage();
            } else if (e.getCause() != null && e.getCause().getMessage() != null) {
                error = e.getCause().getMessage();
            } else {
                error = e.getMessage();
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Tweet> tweets) {
        if (retryTime > 0) {
            listener.setRetryTime(Long.toString(retryTime));
            listener.onRateLimitExceeded(new Date(retryTime));
            return;
        }
        if (error != null) {
            listener.showMessage(error);
        }
        // On failure tweets is null here, so the listener must accept a null list.
        listener.onTweetsLoaded(tweets, images, newer, paging);
    }
}

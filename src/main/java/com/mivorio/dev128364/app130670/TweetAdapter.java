package com.mivorio.dev128364.app130670;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Maps tweets to rows; each row's context menu offers Follow and Share with the row's position as group id. */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.ViewHolder> {

    /** The page where a signed-in user follows an account. */
    private static final String FOLLOW_URL = "https://twitter.com/intent/follow?screen_name=";

    private final Context context;

    /** The rows, newest first; the activity adds to it and announces the insertions. */
    final List<Tweet> tweets;

    public TweetAdapter(Context context, List<Tweet> tweets) {
        this.context = context;
        this.tweets = tweets;
    }

    public Tweet getTweet(int position) {
        return tweets.get(position);
    }

    /**
     * Follows the author of the tweet at that position. The app holds no user access token, so this
     * opens the author's follow page, where the user confirms.
     */
    public void followUser(Activity activity, int position, int mode) {
        Tweet tweet = getTweet(position);
        try {
            BrowserLauncher.openInBrowser(activity, FOLLOW_URL + Uri.encode(tweet.getScreenName()));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.twitter_no_app_for_follow, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.tweet_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Tweet tweet = tweets.get(position);
        holder.userName.setText(tweet.getUserName());
        holder.screenName.setText("@" + tweet.getScreenName());
        holder.time.setText(tweet.getCreatedAt() == null ? ""
                : DateUtils.getRelativeTimeSpanString(tweet.getCreatedAt().getTime(),
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        holder.text.setText(tweet.getText());
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView userName;
        final TextView screenName;
        final TextView time;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.tweet_user_name);
            screenName = (TextView) itemView.findViewById(R.id.tweet_screen_name);
            time = (TextView) itemView.findViewById(R.id.tweet_time);
            text = (TextView) itemView.findViewById(R.id.tweet_text);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menu.add(position, R.id.follow_user, 0, R.string.twitter_follow_user);
            menu.add(position, R.id.share, 1, R.string.twitter_share);
        }
    }
}

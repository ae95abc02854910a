package com.mivorio.dev128364.app130670;

import java.util.Date;

/** One tweet of the list: its id, text, author and time. */
public class Tweet {
    private final long id;
    private final String text;
    private final String userName;
    private final String screenName;
    private final Date createdAt;

    public Tweet(long id, String text, String userName, String screenName, Date createdAt) {
        this.id = id;
        this.text = text;
        this.userName = userName;
        this.screenName = screenName;
        this.createdAt = createdAt;
    }

    /** False for an incomplete tweet, which has no text or no author. */
    public boolean isValid() {
        return text != null && screenName != null;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public String getScreenName() {
        return screenName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}

package com.mivorio.dev128364.app130670;

import android.os.AsyncTask;

/** Base of the background look-ups behind the track-info dialog; screens keep one to cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

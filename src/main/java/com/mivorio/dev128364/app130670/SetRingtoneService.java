/*
 * onHandleIntent reads the item, an optional asset folder and the sound type. copy writes the
 * bytes to a file, the file is registered in MediaStore with flags matching the type, and the
 * returned content URI becomes the default for that type. Any IOException or RuntimeException on
 * the way, including a refused insert, ends in the ERROR broadcast. Both broadcasts carry the
 * type.
 */
package com.mivorio.dev128364.app130670;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (an asset or a remote
 * file) into the matching public folder, adds it to MediaStore and sets it with RingtoneManager.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev128364.app130670.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // One value picks the folder, the MediaStore flag and the RingtoneManager slot. For
        // example, TYPE_ALARM gives the Alarms folder with IS_ALARM true, and an absent extra
        // means a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is audio/mpeg whatever the file holds.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath picks the MediaStore volume from the file's path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type));
        } catch (IOException | RuntimeException e) {
            send(new Intent(ERROR).putExtra(RINGTONE_TYPE, type));
        }
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The file name is the last path segment: "sounds/bell.mp3" gives "bell.mp3". A uri ending
        // in '/' gives "", and then track.mp3 is used. An existing file of that name is
        // overwritten.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File file = new File(dir, name.isEmpty() ? "track.mp3" : name);
        // Assets are looked up under the folder when one is given: folder "audio" and uri
        // "bell.mp3" open "audio/bell.mp3". A non-asset uri is opened as a URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        // Both streams are closed even when the copy fails, but a failed copy can leave a partial
        // file behind.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = source.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private void send(Intent intent) {
        // An IntentFilter matches only when it lists every category the intent has, so receivers
        // must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

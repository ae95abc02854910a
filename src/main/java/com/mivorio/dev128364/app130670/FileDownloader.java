/*
 * Runs download requests one at a time on the IntentService worker thread, writing a URL to a file
 * or into a directory. Each stage is reported through local DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR broadcasts that carry the request's own extras. onHandleIntent reads the
 * extras and calls downloadFile, which holds a Wi-Fi lock, opens the connection through
 * FileTransfer and streams through a ProgressListener. Cancel requests are handled on the main
 * thread in onStartCommand, which sets the volatile flags shared with the worker and with the
 * running listener. onCreate must set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev128364.app130670;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by a cancel request or onDestroy, and read on the worker thread after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Identify the request being handled; onHandleIntent writes them and onStartCommand compares
     * them to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or right away when it exists and overwrite is false.
     * Returns null when either argument is null or an IOException occurred; in that case an ERROR
     * broadcast has already been sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            File target = new File(toPath);
            if (target.isDirectory()) {
                // With no content disposition or MIME type, the name comes from the URL alone.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, filename);
            }

            // This early return sends no DOWNLOADING broadcast, but the caller still reports
            // DOWNLOADED for the existing file.
            if (!overwrite && target.exists()) {
                return target;
            }

            WifiManager.WifiLock lock;
            lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Quillbay-FileDownloader");
            try {
                if (lock != null) {
                    // Not reference-counted, so one release frees it whatever number of acquires
                    // came before; an unsupported acquire is logged and the download goes on
                    // without the lock.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {e.printStackTrace();}
                }
                String absolutePath = target.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras are copied so receivers can match the broadcast to the
                // request that caused it.
                if (originalIntent != null) {
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev128364.app130670.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // Stored in the field so that onStartCommand and onDestroy can flag this running
                // transfer as cancelled.
                listener = new ProgressListener(fromUri, new Intent(originalIntent));
                ProgressListener progressListener = listener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = FileTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so this lands in the catch below
                    // and becomes an ERROR broadcast.
                    if (unacceptableMimeTypes != null && FileTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    FileTransfer.downloadToFile(connection, target, progressListener);
                }
                return target;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Released in finally, so the lock is dropped on success and on error.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return file;
    }

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    volatile ProgressListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels take effect in onStartCommand as soon as they arrive; by the time the worker
        // reaches them in the queue, nothing is left to do.
        if ("com.mivorio.dev128364.app130670.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev128364.app130670.extra.TIMESTAMP", 0);
        String toFile = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev128364.app130670.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev128364.app130670.extra.OVERWRITE", true);

        if (fromUri == null || toFile == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation comes first: even if downloadFile returned a file, CANCELLED is sent
            // instead of DOWNLOADED.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (file != null) {
                String downloadedUri = fromUri;
                String absolutePath = file.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", downloadedUri);
                downloadedIntent.putExtra("com.mivorio.dev128364.app130670.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a transfer in progress stops once
        // the service is torn down, for example after stopSelf.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev128364.app130670.FileDownloader.action.CANCEL")) {
                String otherFromUri = intent.getStringExtra("com.mivorio.dev128364.app130670.extra.FROM_URI");
                boolean cancelCurrent = true;

                long otherTimestamp = intent.getLongExtra("com.mivorio.dev128364.app130670.extra.TIMESTAMP", 0);
                // A cancel stamped 100 against a running task stamped 200 is ignored; if either
                // stamp is 0 or absent, no age check is made.
                if (otherTimestamp != 0 && timestamp != 0 && otherTimestamp < timestamp) {
                    // this cancellation is for an older task
                    cancelCurrent = false;
                }

                // && binds tighter than ||: a cancel with no URI stops whatever is running, while
                // one with a URI must match the current URI exactly, be non-empty and not be for
                // an older task.
                if (otherFromUri == null || otherFromUri.length() > 0 && otherFromUri.equals(fromUri) && cancelCurrent) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent is still queued as usual; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements FileTransfer.TransferCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressStep() {
            // For a total of 100,000,000 bytes, 5% is 5,000,000, above the 2,097,152-byte floor;
            // for a total of 0 the step is 2,097,152.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            // Once cancelled, no PROGRESS broadcast is sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.PROGRESS_BYTES", bytesTransferred);
                intent.putExtra("com.mivorio.dev128364.app130670.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returning true tells the transfer to stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytesTotal) {
            // Used both for the step size and for the TOTAL_BYTES extra on each progress
            // broadcast.
            totalBytes = bytesTotal;
        }
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev128364.app130670.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev128364.app130670.extra.FROM_URI", fromUri);
        // The message can be null when the caught exception carried none.
        intent.putExtra("com.mivorio.dev128364.app130670.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

}

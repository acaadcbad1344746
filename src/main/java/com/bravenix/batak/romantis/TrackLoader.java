/*
 * Turns a playlist item into a TrackData and hands it to a Callback. A bundled asset is handed
 * over at once; a remote track is handed over later, when the audio cache service broadcasts that
 * it has the file. For remote items, load registers a receiver and then starts a DOWNLOAD job. The
 * receiver matches the answer by URL, unregisters itself and calls the callback once. Failures on
 * either path reach onError with code -1.
 */
package com.bravenix.batak.romantis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;

/**
 * Loads a playlist item's track for the player and reports through a Callback.
 */
public class TrackLoader
{

    public interface Callback
    {
        void onError(String message, int code);

        void onTrackLoaded(TrackData trackData);
    }

    TrackLoader(Context context)
    {
        this.context = context;
    }

    /**
     * An item of track type "asset" is opened from the app's assets; any other has a URL as its
     * file name and comes through AudioCacheService.
     */
    void load(AudioItem item, Callback callback)
    {
        // Any trackType other than "asset", null included, is treated as a URL. Calling equals on
        // the literal keeps a null type from throwing.
        if(!"asset".equals(item.trackType))
        {
            loadFromCache(item.fileName, callback);
            return;
        }
        try
        {
            // openFd throws IOException when the asset is not there (a track named gone.wav, for
            // example), so the load ends in onError instead of onTrackLoaded.
            callback.onTrackLoaded(new TrackData(context.getAssets().openFd(item.fileName)));
        }
        catch(IOException e)
        {
            callback.onError(e.getMessage(), -1);
        }
    }

    /**
     * Asks the cache for the URL and waits for its answer about that URL: the file's path, or an
     * error.
     */
    private void loadFromCache(final String fromUri, final Callback callback)
    {
        IntentFilter intentFilter = new IntentFilter("com.bravenix.batak.romantis.AudioCache.broadcast.DOWNLOADED");
        intentFilter.addAction("com.bravenix.batak.romantis.AudioCache.broadcast.ALREADY_IN_CACHE");
        intentFilter.addAction("com.bravenix.batak.romantis.AudioCache.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so an answer sent as soon as
        // the job runs still finds it.
        AudioCacheService.registerAppReceiver(context, new BroadcastReceiver() {

            @Override
            public void onReceive(Context receiverContext, Intent intent)
            {
                boolean error = "com.bravenix.batak.romantis.AudioCache.broadcast.ERROR".equals(intent.getAction());
                // An ERROR broadcast names the URL under the FILE extra and the others name it
                // under FROM_URI. An answer about any other URL is ignored and leaves the receiver
                // waiting.
                if(!fromUri.equals(intent.getStringExtra(error ? "com.bravenix.batak.romantis.extra.FILE" : "com.bravenix.batak.romantis.extra.FROM_URI")))
                    return;
                // Unregistering on the first matching answer keeps the callback to one call per
                // load, even if the same URL is answered again later.
                context.unregisterReceiver(this);
                // ALREADY_IN_CACHE is handled like DOWNLOADED: both give the cached file's path
                // from TO_PATH.
                if(error)
                    callback.onError(intent.getStringExtra("com.bravenix.batak.romantis.extra.ERROR_MESSAGE"), -1);
                else
                    callback.onTrackLoaded(new TrackData(intent.getStringExtra("com.bravenix.batak.romantis.extra.TO_PATH")));
            }
        }, intentFilter);
        Intent download = new Intent(context, AudioCacheService.class);
        download.setAction("com.bravenix.batak.romantis.AudioCache.action.DOWNLOAD");
        download.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
        download.putExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", true);
        context.startService(download);
    }

    private final Context context;
}

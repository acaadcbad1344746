package com.bravenix.batak.romantis;

import android.content.Context;

import java.io.IOException;

/**
 * Loads a playlist item's track for the player and reports through a Callback.
 */
public class TrackLoader
{

    public interface Callback
    {
        void onError(String message, int code);

        void onTrackLoaded(TrackData trackItem);
    }

    TrackLoader(Context context)
    {
        this.context = context;
    }

    /**
     * An item of track type "asset" is opened from the app's assets.
     */
    void load(AudioItem item, Callback callback)
    {
        try
        {
            callback.onTrackLoaded(new TrackData(context.getAssets().openFd(item.fileName)));
        }
        catch(IOException e)
        {
            callback.onError(e.getMessage(), -1);
        }
    }

    private final Context context;
}

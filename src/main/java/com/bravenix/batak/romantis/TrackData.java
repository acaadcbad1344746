/*
 * Holds one of two sources for the player: an asset's file descriptor or a cached file's path.
 * Each constructor sets only its own field and leaves the other null.
 */
package com.bravenix.batak.romantis;

import android.content.res.AssetFileDescriptor;

/**
 * What the player plays: a track's asset, or the path of a file that the audio cache holds.
 */
public class TrackData
{

    TrackData(AssetFileDescriptor assetFileDescriptor)
    {
        this.assetFileDescriptor = assetFileDescriptor;
    }

    TrackData(String filePath)
    {
        this.filePath = filePath;
    }

    AssetFileDescriptor assetFileDescriptor;
    String filePath;
}

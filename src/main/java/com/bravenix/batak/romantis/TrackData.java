package com.bravenix.batak.romantis;

import android.content.res.AssetFileDescriptor;

/**
 * What the player plays: a track's asset.
 */
public class TrackData
{

    TrackData(AssetFileDescriptor assetFileDescriptor)
    {
        this.assetFileDescriptor = assetFileDescriptor;
    }

    final AssetFileDescriptor assetFileDescriptor;
}

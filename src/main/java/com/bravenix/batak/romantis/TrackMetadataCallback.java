/*
 * Receives one track's artist, album and genre tags once they are read.
 */
package com.bravenix.batak.romantis;

/**
 * Takes the tags read from a track's file.
 */
interface TrackMetadataCallback
{
    void onMetadata(TrackMetadata mediaMetadata);
}

/*
 * Carries the artist, album and genre tags of one track.
 */
package com.bravenix.batak.romantis;

/**
 * The tags read from a track's file.
 */
public class TrackMetadata
{
    String artist;
    String album;
    String genre;
}

/*
 * Holds one track's four strings as final fields; PlaylistFile.load and PlaylistExpander.expand
 * create these, and PlaylistFile.write stores them in the constructor's order.
 */
package com.bravenix.batak.romantis;

/**
 * One track of a playlist. The track type tells where fileName points: "asset" for a file in
 * the app's assets.
 */
public class AudioItem
{

    AudioItem(String title, String fileName, String description, String trackType)
    {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.trackType = trackType;
    }

    final String title;
    final String fileName;
    final String description;
    final String trackType;
}

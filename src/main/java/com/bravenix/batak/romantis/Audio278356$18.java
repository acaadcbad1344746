package com.bravenix.batak.romantis;

/**
 * Used when the metadata cannot be read. It shows the same dialog with only the title and file
 * name, and blanks the other fields so values from an earlier track do not carry over.
 */
final class Audio278356$18
    implements Runnable
{

    Audio278356$18(Audio278356 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio278356.closeTrackInfoFileDescriptor(audio);
        Audio278356.releaseTrackInfoRetriever(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoFileName = item.fileName;
        Audio278356.updateTrackInfoText(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio278356 audio;
    final AudioItem item;
}

package com.bravenix.batak.romantis;

/**
 * Used when the metadata cannot be read. It shows the same dialog with only the title and file
 * name, and blanks the other fields so values from an earlier track do not carry over.
 */
final class Audio278356$18
    implements Runnable
{

    Audio278356$18(Audio278356 this$0, AudioItem item)
    {
        audio = this$0;
        item1 = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio278356.access$4900(audio);
        Audio278356.access$5200(audio);
        audio.trackInfoTitle = item1.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoFileName = item1.fileName;
        Audio278356.access$4600(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio278356 audio;
    final AudioItem item1;
}

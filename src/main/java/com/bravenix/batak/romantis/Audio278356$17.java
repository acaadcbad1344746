package com.bravenix.batak.romantis;

/**
 * Fills the track info fields for one item and shows dialog 2. A null metadata result blanks
 * artist, album and genre instead of keeping older values.
 */
final class Audio278356$17
    implements TrackMetadataCallback
{

    Audio278356$17(Audio278356 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata)
    {
        audio.removeDialog(3);
        Audio278356.closeTrackInfoFileDescriptor(audio);
        // Title and file name always come from the item, never from the metadata.
        audio.trackInfoTitle = item.title;
        if(mediaMetadata != null)
        {
            audio.trackInfoArtist = mediaMetadata.artist;
            audio.trackInfoAlbum = mediaMetadata.album;
            audio.trackInfoGenre = mediaMetadata.genre;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoFileName = item.fileName;
        Audio278356.updateTrackInfoText(audio);
        // The ready flag is set only after every field has been assigned.
        audio.trackInfoReady = true;
        Audio278356.releaseTrackInfoRetriever(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio278356 audio;
    final AudioItem item;
}

package com.bravenix.batak.romantis;

/**
 * Loader callback for one item. Only error codes -3 and -1 store the message; any other code
 * leaves the previous errorMessage as it was.
 */
final class Audio278356$16 implements TrackLoader.Callback {
    final Audio278356 audio;
    final AudioItem item;

    Audio278356$16(Audio278356 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                audio.errorMessage = message;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onTrackLoaded(TrackData trackData) {
        Audio278356.playTrack(audio, item, trackData);
    }
}

package com.bravenix.batak.romantis;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when no track info can be obtained.
 */
final class Audio278356$19
    implements Runnable
{

    Audio278356$19(Audio278356 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio278356 audio;
}

/*
 * Runs the playlist screen and its track playback. onCreate registers a receiver for the playlist
 * manager's broadcasts and asks the manager to load the saved playlist. A NOT_LOADED reply leads
 * to expandPlaylist; its EXPANDED reply, like LOADED, leads to showPlaylist, which fills the list
 * from the manager's current playlist. A tap goes through TrackLoader to PlayTrackCallback and
 * playTrack on the one shared MediaPlayer. A long press runs showTrackInfo, which shows progress
 * dialog 3, reads tags on a worker thread, and hands back a Runnable that fills the trackInfo
 * fields on the main thread and shows dialog 2.
 */
package com.bravenix.batak.romantis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The player screen: lists the current playlist, plays a tapped track and shows a long-pressed
 * track's info. The playlist comes from the playlist manager: its saved file, or else the bundled
 * tracks, expanded and saved for the next start.
 */
public class Audio278356 extends ListActivity
{

    /**
     * The LOAD and EXPAND requests pass the same file name, so a playlist saved after expanding is
     * the one that LOAD reads on the next start.
     */
    static final String PLAYLIST_FILENAME = "com.bravenix.batak.romantis_playlist.dat";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        trackLoader = new TrackLoader(this);
        mediaPlayer = new MediaPlayer();
        // LOADED and EXPANDED both mean the manager's current playlist is ready to show;
        // NOT_LOADED means there is no usable saved playlist.
        IntentFilter intentFilter = new IntentFilter("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // A broadcast that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category as well.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // On a first start this receiver runs twice: NOT_LOADED starts expandPlaylist, and
                // the EXPANDED reply that follows falls to showPlaylist.
                if("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
                    expandPlaylist();
                else
                    showPlaylist();
            }
        };
        // onDestroy removes this receiver with unregisterReceiver before it releases the player.
        AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes playlist.tracks directly, because showPlaylist adds the titles
                // in track order; returning true marks the long press as handled, so no click
                // follows it.
                showTrackInfo(playlist.tracks.get(position));
                return true;
            }
        });
        // The manager's reply comes back as one of the three actions that playlistReceiver listens
        // for.
        Intent load = new Intent(this, Audio278356_PlaylistManager.class);
        load.setAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.action.LOAD");
        load.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(load);
        // The cache service is told to load its cache here and to save it in onDestroy, so the
        // cache lives as long as this screen.
        startService(new Intent(this, AudioCacheService.class).setAction("com.bravenix.batak.romantis.AudioCache.action.LOAD_CACHE"));
    }

    /**
     * With no saved playlist, or a stale one, the bundled tracks make a new one, saved for the
     * next start.
     */
    private void expandPlaylist()
    {
        // The current playlist is set before the request goes out, so anything that reads it
        // before EXPANDED arrives gets a playlist with no tracks, with the package name as its id
        // and the app name as its name.
        Audio278356_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(getPackageName(), getString(R.string.app_name)).build());
        Intent expand = new Intent(this, Audio278356_PlaylistManager.class);
        expand.setAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.action.EXPAND");
        // Only the resource ids of the four track lists travel in the intent, not their contents.
        expand.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        expand.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist()
    {
        // The titles are copied in track order, so list position n always maps to playlist.tracks
        // index n, both for taps and for long presses.
        playlist = Audio278356_PlaylistManager.getCurrentPlaylist();
        ArrayList<String> titles = new ArrayList<String>();
        for(AudioItem item : playlist.tracks)
            titles.add(item.title);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The loader reports back through PlayTrackCallback, which plays this item or records the
        // error message.
        AudioItem item = playlist.tracks.get(position);
        trackLoader.load(item, new PlayTrackCallback(this, item));
    }

    /**
     * Opens the item's asset and reads its tags off the main thread; the result is shown on the
     * main thread by ShowTrackInfo, ShowTrackInfoWithoutMetadata or TrackInfoUnavailable.
     */
    private void showTrackInfo(final AudioItem item)
    {
        // Cleared before the read starts; only the two result paths that fill the fields set it
        // again.
        trackInfoReady = false;
        // Each of the three result paths calls removeDialog(3) before it shows anything, so this
        // progress dialog never stays open after a result.
        showDialog(3);
        // doInBackground only builds a Runnable and does not touch the UI; onPostExecute runs it
        // on the main thread, where dialogs, toasts and the activity's fields are updated.
        new AsyncTask<Void, Void, Runnable>() {

            @Override
            protected Runnable doInBackground(Void... params)
            {
                try
                {
                    // The descriptor is kept in a field so the result handler can close it later;
                    // if openFd fails there is nothing to close, and only a toast is shown.
                    trackInfoFileDescriptor = getAssets().openFd(item.fileName);
                }
                catch(IOException e)
                {
                    return new TrackInfoUnavailable(Audio278356.this);
                }
                // The retriever is kept in a field for the same reason, so the result handler can
                // release it.
                trackInfoRetriever = new MediaMetadataRetriever();
                try
                {
                    trackInfoRetriever.setDataSource(trackInfoFileDescriptor.getFileDescriptor(), trackInfoFileDescriptor.getStartOffset(), trackInfoFileDescriptor.getLength());
                }
                catch(RuntimeException e)
                {
                    // If setDataSource fails, the dialog still opens, with only the title and the
                    // file name filled in.
                    return new ShowTrackInfoWithoutMetadata(Audio278356.this, item);
                }
                // extractMetadata gives null for a tag the file lacks, and that null is stored in
                // the field as it is.
                final TrackMetadata metadata = new TrackMetadata();
                metadata.artist = trackInfoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                metadata.album = trackInfoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                metadata.genre = trackInfoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // The ShowTrackInfo is built and run inside run, so it works on the main thread;
                // metadata here is never null, so this path never reaches onMetadata's blanking
                // branch.
                return new Runnable() {

                    @Override
                    public void run()
                    {
                        new ShowTrackInfo(Audio278356.this, item).onMetadata(metadata);
                    }
                };
            }

            @Override
            protected void onPostExecute(Runnable result)
            {
                result.run();
            }
        }.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // 2 is the track info alert and 3 is the progress dialog that is shown while reading.
        switch(id)
        {
        case 2:
            // The message is set here only when the dialog is first built; showDialog later reuses
            // that instance, which is why onPrepareDialog sets the message again.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();

        case 3:
            // Dialog 3 is removed rather than dismissed, so every showTrackInfo builds a fresh one
            // here.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing of dialog 2, so a reused alert shows the latest trackInfoText
        // and not the first track's.
        if(id == 2)
            ((AlertDialog)dialog).setMessage(trackInfoText);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(playlistReceiver);
        mediaPlayer.release();
        // Asks the cache service to save its cache; this pairs with the LOAD_CACHE request sent in
        // onCreate.
        startService(new Intent(this, AudioCacheService.class).setAction("com.bravenix.batak.romantis.AudioCache.action.SAVE_CACHE"));
        super.onDestroy();
    }

    /**
     * Plays the loaded track and shows the item's title as the window title.
     */
    static void playTrack(Audio278356 audio, AudioItem item, TrackData trackData)
    {
        try
        {
            // reset puts the player back in its idle state, so setDataSource is allowed even while
            // an earlier track is playing.
            audio.mediaPlayer.reset();
            AssetFileDescriptor assetFileDescriptor = trackData.assetFileDescriptor;
            // A TrackData with an asset descriptor plays just that byte range of the asset;
            // without one, the track plays from filePath.
            if(assetFileDescriptor != null)
                audio.mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            else
                audio.mediaPlayer.setDataSource(trackData.filePath);
            // prepare blocks the calling thread until the source is ready, and start is valid only
            // after it.
            audio.mediaPlayer.prepare();
            audio.mediaPlayer.start();
            // The window title changes only after start has succeeded, so a failed load keeps the
            // old title.
            audio.setTitle(item.title);
        }
        catch(IOException e)
        {
            // An IOException only stores its message here; nothing is shown to the user at this
            // point.
            audio.errorMessage = e.getMessage();
        }
    }

    /**
     * Composes the track info dialog's text from the trackInfo fields.
     */
    static void updateTrackInfoText(Audio278356 audio)
    {
        // The string resource takes six arguments in this order: title, artist, album, genre,
        // comment, file name; a null field is formatted as the text "null".
        audio.trackInfoText = audio.getString(R.string.track_info_text, audio.trackInfoTitle, audio.trackInfoArtist, audio.trackInfoAlbum, audio.trackInfoGenre, audio.trackInfoComment, audio.trackInfoFileName);
    }

    /**
     * Closes the descriptor that the track info was read from, if there is one.
     */
    static void closeTrackInfoFileDescriptor(Audio278356 audio)
    {
        if(audio.trackInfoFileDescriptor != null)
        {
            try
            {
                audio.trackInfoFileDescriptor.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            // Clearing the field makes a second call do nothing.
            audio.trackInfoFileDescriptor = null;
        }
    }

    /**
     * Releases the retriever that read the track info, if there is one.
     */
    static void releaseTrackInfoRetriever(Audio278356 audio)
    {
        if(audio.trackInfoRetriever != null)
        {
            try
            {
                audio.trackInfoRetriever.release();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            audio.trackInfoRetriever = null;
        }
    }

    /**
     * Loader callback for one item. Only error codes -3 and -1 store the message; any other code
     * leaves the previous errorMessage as it was.
     */
    static final class PlayTrackCallback
        implements TrackLoader.Callback
    {
        final Audio278356 audio;
        final AudioItem item;

        PlayTrackCallback(Audio278356 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code)
        {
            // Any other code, for example -2, is dropped without any trace.
            switch(code)
            {
            case -3:
            case -1:
                audio.errorMessage = message;
                break;

            default:
                break;
            }
        }

        @Override
        public final void onTrackLoaded(TrackData trackData)
        {
            Audio278356.playTrack(audio, item, trackData);
        }
    }

    /**
     * Fills the track info fields for one item and shows dialog 2. A null metadata result blanks
     * artist, album and genre instead of keeping older values.
     */
    static final class ShowTrackInfo
        implements TrackMetadataCallback
    {

        ShowTrackInfo(Audio278356 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata mediaMetadata)
        {
            // Removes the progress dialog that showTrackInfo opened.
            audio.removeDialog(3);
            // The descriptor is closed right away, but the retriever is released only after the
            // fields are set.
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
            // Released only after the tags have been copied into the fields.
            Audio278356.releaseTrackInfoRetriever(audio);
            audio.showDialog(2);
            // The analytics label tells this path apart from the one without metadata.
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        final Audio278356 audio;
        final AudioItem item;
    }

    /**
     * Used when the metadata cannot be read. It shows the same dialog with only the title and file
     * name, and blanks the other fields so values from an earlier track do not carry over.
     */
    static final class ShowTrackInfoWithoutMetadata
        implements Runnable
    {

        ShowTrackInfoWithoutMetadata(Audio278356 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Both the descriptor and the retriever are freed first, because no tags are read on
            // this path.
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

    /**
     * Dismisses dialog 3 and shows a long toast when no track info can be obtained.
     */
    static final class TrackInfoUnavailable
        implements Runnable
    {

        TrackInfoUnavailable(Audio278356 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // No fields change here and trackInfoReady stays false, so the text from the last
            // shown track is kept.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio278356 audio;
    }

    String errorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoFileName;
    /**
     * false while a read is running, and true once the trackInfo fields hold a complete set for
     * one item.
     */
    boolean trackInfoReady;
    private String trackInfoText;
    /**
     * volatile because the worker thread in showTrackInfo writes it, while the main thread closes
     * it and clears it.
     */
    private volatile AssetFileDescriptor trackInfoFileDescriptor;
    private volatile MediaMetadataRetriever trackInfoRetriever;
    private TrackLoader trackLoader;
    /**
     * One player serves every track; playTrack resets it for each new track, and onDestroy
     * releases it.
     */
    MediaPlayer mediaPlayer;
    private Playlist playlist;
    private BroadcastReceiver playlistReceiver;
}

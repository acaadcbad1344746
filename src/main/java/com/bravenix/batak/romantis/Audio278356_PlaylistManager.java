/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, with the intent action choosing the job. Each job records its progress as a
 * PlaylistStatus, both in a volatile field and in a private SharedPreferences entry, so other
 * components can poll it through the static status helpers. Each job reports its outcome with
 * broadcasts that carry the filename, playlist id or status as extras. The working playlist lives
 * in a static field: EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. A
 * CANCEL intent is handled on the main thread in onStartCommand, which marks the in-flight file or
 * expander cancelled so the worker reports a cancelled status.
 */
package com.bravenix.batak.romantis;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278356_PlaylistManager extends IntentService
{

    public Audio278356_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio278356_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference keeps whatever an
        // earlier run wrote until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null whenever the file is cancelled, failed, missing, unreadable or outside the age
     * limit, with status saying why: STALE, NOT_FOUND or ERROR_LOADING. A cancelled or FAILED file
     * leaves the status the caller set, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();
        try
        {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the file's age.
            long nowMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if(!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED)
            {
                long ageMillis = nowMillis - playlistFile.timestamp;
                // A positive max age rejects files that are too old or dated in the future
                if(maxAgeMillis <= 0L || ageMillis >= 0L && ageMillis <= maxAgeMillis)
                {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                } else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch(FileNotFoundException e)
        {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass, so a missing file gets its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty filename, or
     * any IOException from opening, writing or closing the file falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel or destroy during the write now targets this save
            // file.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try
            {
                playlistFile.state = Playlist.PlaylistFile.State.IN_PROGRESS;
                DataOutputStream dos = null;
                try
                {
                    // MODE_PRIVATE overwrites any existing file of that name in app-private
                    // storage.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(dos);
                    playlistFile.state = Playlist.PlaylistFile.State.DONE;
                }
                catch(IOException exception)
                {
                    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    // The exception is rethrown so the outer catch reports ERROR_SAVING, while the
                    // finally block still closes the stream.
                    throw exception;
                }
                finally
                {
                    // close flushes the buffer and closes the file even after a failure or a
                    // failed flush. An IOException from close also ends in ERROR_SAVING.
                    if(dos != null)
                    {
                        dos.close();
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // The return keeps the success path away from the error status and error broadcast
                // below.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.bravenix.batak.romantis.Audio278356.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers set the error status first. Null
     * filename or id extras are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences("com.bravenix.batak.romantis.Audio278356.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        // An expansion counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING also counts as saving here.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is static, so the playlist is shared by all instances and outlives a stopped
     * service for as long as the process lives.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A file being written while status is SAVING keeps its state. Only a pending or
        // in-progress load file is marked cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.IN_PROGRESS))
        {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || playlistExpander.state == Playlist.PlaylistExpander.State.IN_PROGRESS))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.bravenix.batak.romantis.Audio278356.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME");
            // By default a file up to one day old is accepted (24 × 60 × 60 × 1000 ms).
            long maxAgeMillis = intent.getLongExtra("com.bravenix.batak.romantis.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation can come from the service flag, the file or the expander. Any one
                // of them turns the result into CANCELLED_LOADING, even if a playlist was loaded.
                if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        Intent loaded = new Intent();
                        loaded.setAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loaded.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loaded);
                    } else
                    {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoaded);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else
            {
                // A missing or empty filename is reported as a load error without touching the
                // file system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else
        if("com.bravenix.batak.romantis.Audio278356.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = getCurrentPlaylist();
            if(currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured before expansion, so later cancel and error broadcasts still name
            // the original playlist.
            String currentPlaylistId = currentPlaylist.id;
            // Each resource id defaults to 0, which is never a valid resource id, so
            // getStringArray would throw Resources.NotFoundException unless the intent supplies
            // all four arrays.
            int filesResId = intent.getIntExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bravenix.batak.romantis.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.bravenix.batak.romantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.bravenix.batak.romantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, and with the flag set the save then ends in
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bravenix.batak.romantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
            } else
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander goes into the field before the expansion runs, so a CANCEL
                    // arriving meanwhile can call cancel on it.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    String files[] = resources.getStringArray(filesResId);
                    String titles[] = resources.getStringArray(titlesResId);
                    String descriptions[] = resources.getStringArray(descriptionsResId);
                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                    // Metadata is copied from the current playlist, so the expanded playlist keeps
                    // its title, creator, description and artwork.
                    playlistExpander.title = currentPlaylist.title;
                    playlistExpander.creator = currentPlaylist.creator;
                    playlistExpander.description = currentPlaylist.description;
                    playlistExpander.artwork = currentPlaylist.artwork;
                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            // Cancellation is checked before the result, so a cancelled expansion is reported as
            // cancelled even when build returned a playlist.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else
            if(playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                Intent expanded = new Intent();
                expanded.setAction("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is swapped before the broadcast, so receivers calling
                // getCurrentPlaylist see the expanded one.
                setCurrentPlaylist(playlist);
                expanded.putExtra("com.bravenix.batak.romantis.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(expanded);
                // The save runs after the EXPANDED broadcast, so the status moves on to SAVED or
                // ERROR_SAVING.
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else
        if("com.bravenix.batak.romantis.Audio278356.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.bravenix.batak.romantis.PlaylistManager.extra.FILENAME");
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        }
    }

    /**
     * Runs on the main thread, so cancellation reaches a job while the worker thread is busy. A
     * CANCEL intent is still passed to super and queued, and onHandleIntent ignores its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.bravenix.batak.romantis.Audio278356.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The flag is never reset, so later LOAD or EXPAND intents handled by this instance
            // also report cancelled.
            cancelled = true;
            if(playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status;
}

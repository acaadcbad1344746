/*
 * Holds a playlist's fields and its ordered tracks. PlaylistFile reads and writes them in one
 * binary format; PlaylistExpander builds them from lists of tracks. Each helper has a volatile
 * state that another thread can set to CANCELLED to stop the track loop between items.
 */
package com.bravenix.batak.romantis;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist and its tracks. PlaylistFile loads and saves one; PlaylistExpander builds one from
 * lists of tracks.
 */
public class Playlist
{

    /**
     * title, creator, description and artwork start as null; load or build fills them, and write
     * needs them non-null because writeUTF rejects null.
     */
    private Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Takes the playlist that the file loaded.
     */
    Playlist(PlaylistFile playlistFile, Context context)
    {
        this(playlistFile.playlist.id, playlistFile.playlist.name);
        title = playlistFile.playlist.title;
        creator = playlistFile.playlist.creator;
        description = playlistFile.playlist.description;
        artwork = playlistFile.playlist.artwork;
        // The AudioItem objects are shared, not copied; they are immutable.
        tracks.addAll(playlistFile.playlist.tracks);
    }

    /**
     * A playlist in an app-private file: its timestamp, its fields, then its tracks.
     */
    static class PlaylistFile
    {

        enum State
        {
            PENDING, IN_PROGRESS, DONE, FAILED, CANCELLED
        }

        PlaylistFile()
        {
            // A blank playlist that load then fills.
            playlist = new Playlist("", "");
        }

        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
            // A new file takes its creation time; a loaded file takes the timestamp stored in it.
            timestamp = System.currentTimeMillis();
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException. Reading stops early when cancelled.
         */
        void load(Context context, String filename)
            throws IOException
        {
            state = State.IN_PROGRESS;
            DataInputStream dis = null;
            try
            {
                dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                timestamp = dis.readLong();
                playlist.id = dis.readUTF();
                playlist.name = dis.readUTF();
                playlist.title = dis.readUTF();
                playlist.creator = dis.readUTF();
                playlist.description = dis.readUTF();
                playlist.artwork = dis.readUTF();
                // The fields are read in exactly the order that write uses; tracks are added to
                // the playlist's existing list, and a cancel leaves a partial list with the state
                // CANCELLED.
                for(int count = dis.readInt(); count > 0 && !isCancelled(); count--)
                    playlist.tracks.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
            }
            catch(IOException exception)
            {
                // FAILED is recorded before the exception is rethrown to the caller.
                state = State.FAILED;
                throw exception;
            }
            finally
            {
                if(dis != null)
                    dis.close();
            }
            if(!isCancelled())
                state = State.DONE;
        }

        void write(DataOutputStream dos)
            throws IOException
        {
            // The layout is a long timestamp, six UTF strings, an int track count, then four UTF
            // strings per track; writeUTF rejects a string whose encoding is longer than 65535
            // bytes.
            dos.writeLong(timestamp);
            dos.writeUTF(playlist.id);
            dos.writeUTF(playlist.name);
            dos.writeUTF(playlist.title);
            dos.writeUTF(playlist.creator);
            dos.writeUTF(playlist.description);
            dos.writeUTF(playlist.artwork);
            dos.writeInt(playlist.tracks.size());
            for(AudioItem item : playlist.tracks)
            {
                dos.writeUTF(item.title);
                dos.writeUTF(item.fileName);
                dos.writeUTF(item.description);
                dos.writeUTF(item.trackType);
            }
        }

        volatile State state = State.PENDING;
        long timestamp;
        private final Playlist playlist;
    }

    /**
     * Builds a playlist with one track for each entry of the lists given to expand.
     */
    static class PlaylistExpander
    {

        enum State
        {
            PENDING, IN_PROGRESS, DONE, CANCELLED
        }

        PlaylistExpander(String id, String name)
        {
            playlist = new Playlist(id, name);
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * The title, description and track type of a file stand at its index in their lists.
         */
        PlaylistExpander expand(String files[], String titles[], String descriptions[], String trackTypes[])
        {
            state = State.IN_PROGRESS;
            // The loop runs over files.length, so the other three arrays must be at least as long:
            // with 3 files and 2 titles, i = 2 throws ArrayIndexOutOfBoundsException.
            for(int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            if(!isCancelled())
                state = State.DONE;
            // Returns itself so that build can be chained after it.
            return this;
        }

        Playlist build()
        {
            // build hands back the same Playlist object each time, so tracks that a later expand
            // adds show up in an earlier result; the string fields default to "", so the result
            // can be written.
            playlist.title = title;
            playlist.creator = creator;
            playlist.description = description;
            playlist.artwork = artwork;
            return playlist;
        }

        String title = "";
        String creator = "";
        String description = "";
        String artwork = "";
        volatile State state = State.PENDING;
        private final Playlist playlist;
    }

    String id;
    String name;
    String title;
    String creator;
    String description;
    String artwork;
    final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
}

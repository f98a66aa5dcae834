/*
 * Declares the calls that clients make on the playback service, and Stub, the base class of the
 * service's binder. Stub's constructor registers it under DESCRIPTOR with attachInterface, which
 * is what lets queryLocalInterface in asInterface find it on the same binder object. Calls through
 * the interface are therefore plain method calls, running on whatever thread the client calls
 * from.
 */
package com.nortaria.android.controller.musicutils;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of MediaPlaybackService, in the shape an AIDL compiler would give it. The
 * service lives in the app's own process, so Stub is a local binder only: asInterface hands back
 * the Stub itself and there is no proxy for another process.
 *
 * Repeat modes: 0 none, 1 current track, 2 whole queue. Shuffle modes: 0 off, 1 on.
 * enqueue actions: MediaPlaybackService.NEXT (after the current track) and LAST (at the end).
 */
public interface IMediaPlaybackService extends IInterface {

    /**
     * Replaces the queue with the ids and selects position; a position out of range picks the
     * first track, or a random one in shuffle.
     */
    void open(long[] list, int position) throws RemoteException;

    long[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    /**
     * play false only moves to the track and leaves it prepared.
     */
    void setQueuePosition(int index, boolean play) throws RemoteException;

    void moveQueueItem(int from, int to) throws RemoteException;

    /**
     * Returns how many entries with the id were removed, 0 when it is not queued.
     */
    int removeTrack(long id) throws RemoteException;

    void enqueue(long[] list, int action) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void next() throws RemoteException;

    void prev() throws RemoteException;

    /**
     * Milliseconds; -1 while no track is prepared, as with position.
     */
    long duration() throws RemoteException;

    long position() throws RemoteException;

    /**
     * Returns the position actually used, clamped to the track's length; -1 while no track is
     * prepared.
     */
    long seek(long pos) throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    long getAudioId() throws RemoteException;

    String getPath() throws RemoteException;

    int getRepeatMode() throws RemoteException;

    void setRepeatMode(int mode) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    void setShuffleMode(int mode) throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlaybackService {
        /**
         * The key shared by attachInterface and queryLocalInterface; asInterface finds only a Stub
         * registered under exactly this string.
         */
        private static final String DESCRIPTOR = "com.nortaria.android.controller.musicutils.IMediaPlaybackService";

        public Stub() {
            // From here on queryLocalInterface(DESCRIPTOR) on this binder returns the Stub itself.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder or one that is not this process's Stub.
         */
        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Drives the play queue through MusicUtils, using a Playback harness that is started fresh for
 * each test and stopped after it, and checks the queue order, current song, play state and
 * position after each call. The calls share static MusicUtils state such as sService, so every
 * test depends on setUp having started the harness first. Song ends are reached by moving time
 * forward with Playback.advance instead of waiting in real time.
 */
package com.nortaria.android.controller.musicutils;

import android.content.ContentUris;
import android.provider.MediaStore;

import com.nortaria.android.dao.RecentSongStore;
import com.nortaria.android.testing.Playback;
import com.nortaria.android.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static com.nortaria.android.controller.musicutils.MediaPlaybackService.REPEAT_ALL;
import static com.nortaria.android.controller.musicutils.MediaPlaybackService.REPEAT_CURRENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The play queue behind the player screen, the library lists and the playback buttons, driven
 * through MusicUtils as they call it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Built in setUp. Its app and songs back every call below, and tearDown stops it so the next
     * test gets a new one.
     */
    private Playback mPlayback;
    /**
     * Song ids in the harness's order. Tests index them 0 to 2, so exactly three songs are
     * expected.
     */
    private long[] mSongs;

    @Before
    public void setUp() throws Exception {
        mPlayback = Playback.start();
        mSongs = mPlayback.songs;
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, because JUnit always calls @After methods.
        mPlayback.stop();
    }

    @Test
    public void threeSongsPlayWithNextPreviousShuffleAndRepeat() throws Exception {
        // Starting at index 0 queues all three songs and plays the first.
        MusicUtils.playAll(mPlayback.app, mSongs, 0);
        assertPlaying(mSongs[0]);
        assertEquals("First Light", MusicUtils.sService.getTrackName());
        // 180000 ms is the first song's three minutes. Later tests step just past it with 180100.
        assertEquals(180000, MusicUtils.sService.duration());
        MusicUtils.next(mPlayback.app);
        assertPlaying(mSongs[1]);
        MusicUtils.previous(mPlayback.app);
        assertPlaying(mSongs[0]);

        // shuffled, the other two songs come next, one each
        MusicUtils.cycleShuffle();
        // With shuffle on, two nexts from the first song must reach each remaining song once.
        // Comparing sets lets either order pass.
        MusicUtils.next(mPlayback.app);
        long second = MusicUtils.getCurrentAudioId();
        MusicUtils.next(mPlayback.app);
        long third = MusicUtils.getCurrentAudioId();
        assertEquals(new HashSet<>(Arrays.asList(mSongs[1], mSongs[2])), new HashSet<>(Arrays.asList(second, third)));

        // repeating all, a new round starts when its last song ends
        MusicUtils.sService.setRepeatMode(REPEAT_ALL);
        // duration() now reads the third song's length. The extra 100 ms carries the clock past
        // its end, so REPEAT_ALL has to start a new round.
        Playback.advance(MusicUtils.sService.duration() + 100);
        assertTrue(MusicUtils.isPlaying());
        // This only checks that playback left the last song and kept going. Which song opens the
        // round is not fixed under shuffle.
        assertTrue(MusicUtils.getCurrentAudioId() != third);
    }

    @Test
    public void aPlayedSongIsListedAsRecentlyPlayed() {
        MusicUtils.playAll(mPlayback.app, mSongs, 2);
        // Polled with Wait.until because the recent list may not be written yet when playAll
        // returns.
        Wait.until("recently played", () ->
                Arrays.equals(new long[]{mSongs[2]}, MusicUtils.getSongListForRecentlyPlayed(mPlayback.app)));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void theQueueEndStopsPlaybackButASkipWrapsAround() throws Exception {
        MusicUtils.playAll(mPlayback.app, mSongs, 1);
        // Starting at index 1, 240100 ms runs past the second song's end, so the third song takes
        // over.
        Playback.advance(240100);
        assertPlaying(mSongs[2]);
        // 300100 ms more runs past the third song. With no repeat mode set, the queue stops but
        // stays on its last song.
        Playback.advance(300100);
        assertFalse(MusicUtils.isPlaying());
        assertEquals(mSongs[2], MusicUtils.getCurrentAudioId());

        // next from the last entry wraps to index 0, and previous from index 0 wraps back to the
        // last entry.
        MusicUtils.next(mPlayback.app);
        assertPlaying(mSongs[0]);
        MusicUtils.previous(mPlayback.app);
        assertPlaying(mSongs[2]);
    }

    @Test
    public void repeatingTheSongReplaysItAtItsEndButASkipMovesOn() throws Exception {
        MusicUtils.playAll(mPlayback.app, mSongs, 0);
        MusicUtils.sService.setRepeatMode(REPEAT_CURRENT);
        // 180100 ms is the first song's 180000 plus 100. Under REPEAT_CURRENT the same song
        // restarts at its end.
        Playback.advance(180100);
        assertPlaying(mSongs[0]);
        // An explicit next ignores REPEAT_CURRENT and moves on to the following entry.
        MusicUtils.next(mPlayback.app);
        assertPlaying(mSongs[1]);
    }

    @Test
    public void shuffleStopsAfterItsRoundAndPreviousWalksBackThroughIt() throws Exception {
        // The trailing true starts playback with shuffle on, so first may be any of the three
        // songs.
        MusicUtils.playAll(mPlayback.app, mSongs, 0, true);
        long first = MusicUtils.getCurrentAudioId();
        MusicUtils.next(mPlayback.app);
        long second = MusicUtils.getCurrentAudioId();
        MusicUtils.next(mPlayback.app);
        Playback.advance(300100);
        assertFalse(MusicUtils.isPlaying());

        // previous retraces the shuffle history in reverse, not the queue's neighbours.
        MusicUtils.previous(mPlayback.app);
        assertPlaying(second);
        MusicUtils.previous(mPlayback.app);
        assertPlaying(first);
    }

    @Test
    public void removingThePlayingSongPlaysTheOneInItsPlace() throws Exception {
        MusicUtils.playAll(mPlayback.app, mSongs, 1);
        // removeTrack returns how many entries it removed. The song is queued once here.
        assertEquals(1, MusicUtils.removeTrack(mSongs[1]));
        assertArrayEquals(new long[]{mSongs[0], mSongs[2]}, MusicUtils.getQueue());
        // Removing the playing index 1 plays whatever slid into index 1, here s2.
        assertPlaying(mSongs[2]);
        // the last one goes: the queue starts over
        MusicUtils.removeTrack(mSongs[2]);
        assertPlaying(mSongs[0]);
        MusicUtils.removeTrack(mSongs[0]);
        // With the queue empty, nothing plays and no song counts as loaded.
        assertFalse(MusicUtils.isPlaying());
        assertFalse(MusicUtils.isMusicLoaded());
    }

    @Test
    public void movingItemsKeepsThePlayingSong() throws Exception {
        MusicUtils.playAll(mPlayback.app, mSongs, 1);
        // moveQueueItem(1, 0) turns [s0,s1,s2] into [s1,s0,s2], and the playing s1 moves to index
        // 0. moveQueueItem(2, 0) then gives [s2,s1,s0], putting s1 back at index 1.
        MusicUtils.moveQueueItem(1, 0);
        MusicUtils.moveQueueItem(2, 0);
        assertArrayEquals(new long[]{mSongs[2], mSongs[1], mSongs[0]}, MusicUtils.getQueue());
        assertEquals(1, MusicUtils.sService.getQueuePosition());
        assertPlaying(mSongs[1]);
        MusicUtils.next(mPlayback.app);
        assertPlaying(mSongs[0]);
    }

    @Test
    public void queuedSongsGoLastOrNextAndAnEmptyQueueGetsReadyWithoutPlaying() {
        // Adding to an empty queue makes that song current but does not start it.
        MusicUtils.addToQueue(mPlayback.app, new long[]{mSongs[0]});
        assertEquals(mSongs[0], MusicUtils.getCurrentAudioId());
        assertFalse(MusicUtils.isPlaying());
        MusicUtils.addToQueue(mPlayback.app, new long[]{mSongs[1]});
        // playNext inserts right after the current song, ahead of the earlier-queued s1.
        MusicUtils.playNext(new long[]{mSongs[2]});
        assertArrayEquals(new long[]{mSongs[0], mSongs[2], mSongs[1]}, MusicUtils.getQueue());
    }

    @Test
    public void playingTheQueueAtItsCurrentSongDoesNotStartItOver() throws Exception {
        MusicUtils.playAll(mPlayback.app, mSongs, 0);
        MusicUtils.sService.seek(1500);
        Playback.advance(0);
        // Calling playAll again with the same list and index keeps the 1500 ms position instead of
        // restarting the song.
        MusicUtils.playAll(mPlayback.app, mSongs, 0);
        assertEquals(1500, MusicUtils.sService.position());
    }

    @Test
    public void playWithAnEmptyQueuePlaysTheLibraryByTitle() {
        MusicUtils.play(mPlayback.app);
        // With nothing queued, play takes the library sorted by title: First Light, Northern
        // Bells, Salt Road, which is indices 0, 2, 1.
        assertArrayEquals(new long[]{mSongs[0], mSongs[2], mSongs[1]}, MusicUtils.getQueue());
        assertPlaying(mSongs[0]);
    }

    @Test
    public void aSongGoneFromTheLibraryIsSkipped() {
        // The second song's MediaStore row is deleted first, so starting at index 1 must fall
        // through to s2.
        mPlayback.app.getContentResolver().delete(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSongs[1]), null, null);
        MusicUtils.playAll(mPlayback.app, mSongs, 1);
        assertPlaying(mSongs[2]);
    }

    @Test
    public void aRestartedServiceResumesTheQueueWhereItStopped() throws Exception {
        MusicUtils.playAll(mPlayback.app, mSongs, 1);
        MusicUtils.sService.setRepeatMode(REPEAT_ALL);
        MusicUtils.cycleShuffle();
        MusicUtils.sService.seek(2000);
        Playback.advance(0);
        MusicUtils.pause(mPlayback.app);
        // Restarts after pausing at 2000 ms with REPEAT_ALL and shuffle set. Every assert below
        // reads state the new service restored.
        mPlayback.restart();

        assertArrayEquals(mSongs, MusicUtils.getQueue());
        assertEquals(mSongs[1], MusicUtils.getCurrentAudioId());
        assertEquals(2000, MusicUtils.sService.position());
        assertEquals(REPEAT_ALL, MusicUtils.sService.getRepeatMode());
        assertEquals(MediaPlaybackService.SHUFFLE_NORMAL, MusicUtils.getShuffleMode());
        assertFalse(MusicUtils.isPlaying());
    }

    @Test
    public void resumingAPausedSongDoesNotCountItAgain() {
        MusicUtils.playAll(mPlayback.app, mSongs, 0);
        RecentSongStore recent = RecentSongStore.getInstance(mPlayback.app);
        // Waits for the first count before toggling. Otherwise the final check could pass before
        // any count was written.
        Wait.until("first play", () -> recent.getPlayCount(mSongs[0]) == 1);
        MusicUtils.playOrPause();
        MusicUtils.playOrPause();
        // The 700 ms idle gives a wrongly added second count time to appear before the count is
        // read again.
        Wait.idleFor(700);
        assertEquals(1, recent.getPlayCount(mSongs[0]));
    }

    /**
     * Checks both the id and the play state, because the id alone also matches a paused or stopped
     * queue.
     */
    private static void assertPlaying(long id) {
        assertEquals(id, MusicUtils.getCurrentAudioId());
        assertTrue(MusicUtils.isPlaying());
    }
}

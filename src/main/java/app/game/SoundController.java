/*
 * Plays game sounds and voice clips, and records voice messages. Effects go through a SoundPool
 * keyed by resource id in soundMap: a sound loads on its first request and plays from
 * onLoadComplete when loading ends. Voice bytes play through MediaPlayer instances kept as
 * SoundSlot entries in players. Main-thread requests and every MediaPlayer and MediaRecorder
 * callback only append to eventQueue. drainEvents must be called to run them through handleEvent,
 * which starts prepared players, releases finished ones and stops recording at its limits. A
 * recording is written to a file, which stopRecording reads back and then either sends or plays.
 */
package app.game;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;

import app.soldanor.GameSettingsStore;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class SoundController implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaRecorder.OnInfoListener, SoundPool.OnLoadCompleteListener {
    private MainActivity activity;

    /**
     * MediaPlayer slots in use. Entries leave the list only through releasePlayer.
     */
    private ArrayList players;
    private boolean recording;
    private MediaRecorder recorder;
    /**
     * FIFO of QueuedEvent, locked on itself so callbacks on other threads can add entries while
     * drainEvents removes them.
     */
    private final ArrayList eventQueue = new ArrayList();
    /**
     * Lets one R.raw.turn sound play while suspended. Any sound that gets past the suspend check
     * clears it, whether or not playback is suspended.
     */
    private boolean turnSoundPending;
    private long recordStartTime;
    private String recordFileName;
    private String recordFilePath;
    private SoundPool soundPool;
    /**
     * Maps a resource id to its LoadedSound. Every read and write happens inside synchronized
     * (soundMap).
     */
    final private Hashtable soundMap = new Hashtable();
    private boolean soundsSuspended;
    private final String tempPrefix = "temp";
    private final String tempSuffix = ".3gp";

    public SoundController(MainActivity act)
    {
        // Any failure here is swallowed, including during SoundPool setup. soundPool can then stay
        // null, and playSoundEffect plays nothing.
        try
        {
            activity = act;
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            players = new ArrayList();
            recording = false;
            recordFileName = "audiorecord.3gp";
            recordFilePath = activity.getFileStreamPath(recordFileName).getAbsolutePath();

            // temp files are used to play back sounds from byte arrays on API < 25
            deleteTempFiles();
            if (isSoundPoolAvailable()) {
                if (Build.VERSION.SDK_INT >= 21) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    this.soundPool = new SoundPool.Builder()
                            .setMaxStreams(10)
                            .setAudioAttributes(audioAttributes)
                            .build();
                } else {
                    // Below API 21 this constructor gives the same 10 streams on the music stream.
                    this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                }
                this.soundPool.setOnLoadCompleteListener(this);
            }
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * Removes files in the app's private file area whose names start with "temp" and end with
     * ".3gp", the pattern playBytes uses. The constructor runs this.
     */
    private void deleteTempFiles()
    {
        String[] names = activity.fileList();

        if (names != null)
        {
            for (int num = 0 ; num < names.length ; num++)
            {
                if (names[num].startsWith(tempPrefix) && names[num].endsWith(tempSuffix))
                    activity.deleteFile(names[num]);
            }
        }
    }

    /**
     * Returns the first name in the sequence temp1.3gp, temp2.3gp and so on that is not in the
     * current file list. For example, with temp1.3gp and temp2.3gp present it returns temp3.3gp.
     */
    private String nextTempFileName()
    {
        String name = null;
        boolean conflict = true;
        String[] names = activity.fileList();
        int num = 0;

        while (conflict)
        {
            num++;
            name = tempPrefix + num + tempSuffix;
            conflict = false;
            if (names != null)
            {
                for (int idx = 0 ; idx < names.length ; idx++)
                {
                    if (names[idx].equals(name))
                    {
                        conflict = true;
                        break;
                    }
                }
            }
        }

        return name;
    }

    /**
     * Maps a level through (e^(level/100) - 1) / (e - 1), clamped to 0..1. For example, 50 gives
     * 0.6487 / 1.7183, about 0.378; 100 gives 1; 0 gives 0; anything above 100 clamps to 1.
     */
    public static float toVolume(int soundLevel)
    {
        // exponential curve from 0 to 1
        float vol = (float)((Math.exp(soundLevel / 100F) - 1) / (Math.E - 1));
        if (vol < 0)
            vol = 0;
        if (vol > 1)
            vol = 1;
        return vol;
    }

    /**
     * Runs one dequeued event. Play, stop, stop-all and recorder-limit events carry no player.
     * The remaining kinds act only if their MediaPlayer is still in the slot list, so a late
     * callback for a player that was already released is ignored.
     */
    private synchronized void handleEvent(int kind, int soundId, MediaPlayer player)
    {
        SoundSlot slot;
        int playerIdx;

        try
        {
            if (kind == QueuedEvent.kindPlay)
            {
                playMedia(soundId, false);
                return;
            }

            if (kind == QueuedEvent.kindStop)
            {
                stopSound(soundId);
                return;
            }

            if (kind == QueuedEvent.kindStopAll)
            {
                stopEverything();
                return;
            }

            // Recorder limit events show a toast with the limit filled into the message, then stop
            // and deliver the recording.
            if (kind == QueuedEvent.kindMaxDuration)
            {
                activity.navigator.postAction(Screen.SHOW_TOAST, String.format(activity.getString(R.string.RecordingTooLong), 60));
                stopRecording();
                return;
            }

            if (kind == QueuedEvent.kindMaxFileSize)
            {
                activity.navigator.postAction(Screen.SHOW_TOAST, String.format(activity.getString(R.string.RecordingTooLarge), 64));
                stopRecording();
                return;
            }

            // Finds the slot whose player equals this MediaPlayer, skipping slots without a
            // player. A player that is no longer listed leaves slot null.
            playerIdx = 0;
            while (playerIdx < players.size() && (((SoundSlot)players.get(playerIdx)).player == null || !((SoundSlot)players.get(playerIdx)).player.equals(player)))
                playerIdx++;

            if (playerIdx < players.size())
                slot = (SoundSlot)players.get(playerIdx);
            else
                slot = null;

            if (slot == null) return;

            if (kind == QueuedEvent.kindStart)
            {
                // Slots whose value is a String first get a "chat_on" label carrying slot.id and
                // the clip's duration, and then start.
                if (slot.value instanceof String)
                {
                    activity.gameListener.setPlayerLabel(slot.id, "chat_on", player.getDuration());
                }
                player.start();
            }
            else if (kind == QueuedEvent.kindFinish || kind == QueuedEvent.kindError)
            {
                releasePlayer(slot);
            }
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * Releases every player and ends any recording, and stopRecording delivers whatever was
     * recorded.
     */
    private synchronized void stopEverything()
    {
        try
        {
            releaseAllPlayers();
            stopRecording();
        }
        catch (Throwable exc)
        {

        }
    }

    private static void setPlayerVolume(MediaPlayer player, int soundLevel)
    {
        float vol = toVolume(soundLevel);
        player.setVolume(vol, vol);
    }

    /**
     * Below API 25, a String value names the temp file to delete first. Returns true only when the
     * slot was in players and was removed; callers that loop by index rely on this to step back.
     */
    private boolean releasePlayer(SoundSlot slot)
    {
        if (slot == null) return false;

        if (Build.VERSION.SDK_INT < 25 && slot.value != null && slot.value instanceof String)
        {
            try {
                activity.deleteFile((String)slot.value);
            } catch (Exception exc) {

            }
        }

        try
        {
            if (slot.player != null) {
                slot.player.reset();
                slot.player.release();
            }
            return players.remove(slot);
        }
        catch (Throwable exc)
        {

        }

        return false;
    }

    private synchronized void releaseAllPlayers()
    {
        try {
            // Pauses all SoundPool streams before the MediaPlayer slots are released.
            if (isSoundPoolAvailable())
                soundPool.autoPause();
            // idx steps back after each removal so the entry that shifts into that index is not
            // skipped.
            for (int idx = 0; idx < players.size(); idx++) {
                if (releasePlayer((SoundSlot) players.get(idx)))
                    idx--;
            }
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * soundId holds the id from SoundPool.load, not the resource id. wantsPlay starts true so the
     * first request plays when loading completes, and stopSound clears it. streamIds holds the
     * streams started for this sound.
     */
    private class LoadedSound
    {
        public int soundId;
        public boolean loaded;
        public boolean wantsPlay;
        public Set streamIds;

        public LoadedSound(int id)
        {
            soundId = id;
            loaded = false;
            wantsPlay = true;
            streamIds = new HashSet();
        }
    }

    /**
     * The first call for a resource only starts loading, and onLoadComplete plays the sound
     * without looping, so a first request with loop true plays once. Calls made before loading
     * completes do nothing. A looping request passes -1 as the loop count.
     */
    private void playSoundEffect(int soundResId, boolean loop)
    {
        synchronized (soundMap)
        {
            if (this.soundPool != null)
            {
                LoadedSound slot = (LoadedSound)soundMap.get(soundResId);
                if (slot != null)
                {
                    if (slot.loaded)
                    {
                        float vol = toVolume(GameSettingsStore.soundVolume);
                        int streamId = 0;
                        try {
                            streamId = soundPool.play(slot.soundId, vol, vol, 0, loop ? -1 : 0, 1);
                        }catch (Exception exc) { }
                        // The new stream id is first removed from every sound's set, so each id is
                        // listed under one sound only, and stopping another sound cannot stop this
                        // stream.
                        if (streamId > 0)
                        {
                            Iterator iter = soundMap.values().iterator();

                            while (iter.hasNext()) {
                                ((LoadedSound) iter.next()).streamIds.remove(streamId);
                            }

                            slot.streamIds.add(streamId);
                        }
                    }
                } else {
                    // The id returned by load is stored so onLoadComplete can match on it.
                    soundMap.put(soundResId, new LoadedSound(soundPool.load(activity, soundResId, 0)));
                }
            }
        }
    }

    private boolean isSoundPoolAvailable()
    {
        return true;
    }

    /**
     * soundPool is set to null, so playSoundEffect plays nothing afterwards.
     */
    public void release()
    {
        if (isSoundPoolAvailable() && soundPool != null)
        {
            soundPool.release();
            soundPool.setOnLoadCompleteListener(null);
            soundPool = null;
        }
    }

    /**
     * Stop-all is only queued, so sounds keep going until drainEvents runs it. Suspension starts
     * at once, and until resume only a single R.raw.turn may play.
     */
    public void suspend()
    {
        enqueueEvent(QueuedEvent.kindStopAll, 0);
        soundsSuspended = true;
        turnSoundPending = true;
    }

    public void resume()
    {
        soundsSuspended = false;
    }

    /**
     * A volume setting (soundVolume) of 0 means muted. In that case nothing is played or queued.
     */
    public void playSound(int soundResId)
    {
        if (GameSettingsStore.soundVolume == 0)
            return;

        // on the main thread the request is queued
        if (Looper.getMainLooper() == Looper.myLooper())
            enqueueEvent(QueuedEvent.kindPlay, soundResId);
        else playMedia(soundResId, false);
    }

    /**
     * While suspended, returns without playing unless this is R.raw.turn and turnSoundPending is
     * still set. The flag is cleared whenever a sound passes, so at most one turn sound plays per
     * suspend.
     */
    public synchronized void playMedia(int soundResId, boolean loop)
    {
        if (isSoundPoolAvailable())
        {
            if (soundsSuspended && (soundResId != R.raw.turn || !turnSoundPending))
                return;
            turnSoundPending = false;
            playSoundEffect(soundResId, loop);
            return;
        }

        if (players.size() >= 10)
        {
            try {
                for (int idx = 0; idx < players.size(); idx++) {
                    if ((((SoundSlot) players.get(idx)).player == null || !((SoundSlot) players.get(idx)).player.isPlaying())) {
                        if (releasePlayer((SoundSlot) players.get(idx)))
                            idx--;
                    }
                }
            } catch (Throwable exc) {

            }
        }

        try
        {
            SoundSlot slot;

            if (GameSettingsStore.soundVolume == 0 || (soundsSuspended && (soundResId != R.raw.turn || !turnSoundPending)))
                return;

            turnSoundPending = false;

            slot = new SoundSlot(soundResId, MediaPlayer.create(activity, soundResId));
            slot.player.setLooping(loop);
            setPlayerVolume(slot.player, GameSettingsStore.soundVolume);

            slot.player.setOnErrorListener(this);
            slot.player.setOnCompletionListener(this);
            slot.player.start();
            players.add(slot);
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * Plays recorded audio. From API 25 it is played straight from memory; below that it goes
     * through a temp file that is deleted on release. Playback starts in onPrepared by way of the
     * queue, and it uses the talkVolume setting instead of soundVolume.
     */
    public synchronized void playBytes(int soundResId, byte[] bytes)
    {
        try
        {
            SoundSlot slot;

            // The player starts with no data. One of the branches below gives it a source before
            // prepareAsync.
            slot = new SoundSlot(soundResId, "none.tmp", new MediaPlayer());

            if (Build.VERSION.SDK_INT >= 25)
                slot.player.setDataSource(new ByteArrayMediaSource(bytes));
            else
            {
                File file;
                FileOutputStream ostream;
                FileInputStream mstream;
                String name = nextTempFileName();

                file = activity.getFileStreamPath(name);
                file.deleteOnExit();
                ostream = new FileOutputStream(file);
                ostream.write(bytes);
                ostream.close();
                slot.value = file.getName();

                // The file is reopened and its descriptor handed to the player. The stream is
                // closed once setDataSource returns.
                mstream = new FileInputStream(activity.getFileStreamPath(file.getName()));
                slot.player.setDataSource(mstream.getFD());
                mstream.close();
            }

            slot.player.setOnPreparedListener(this);
            slot.player.setOnCompletionListener(this);
            slot.player.setOnErrorListener(this);
            setPlayerVolume(slot.player, GameSettingsStore.talkVolume);
            slot.player.prepareAsync();
            // The slot is listed right away so the kindStart event queued by onPrepared can find
            // it.
            players.add(slot);
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * Only queues the event; the player is released when drainEvents runs it.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp == null) return;

        try
        {
            enqueuePlayerEvent(QueuedEvent.kindFinish, mp);
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * Returning false lets MediaPlayer also call onCompletion, so a failed player can be queued
     * twice. The second event finds no slot and is ignored.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == null) return false;

        try
        {
            enqueuePlayerEvent(QueuedEvent.kindError, mp);
        }
        catch (Throwable exc)
        {

        }
        return false;
    }

    public void stopSound(int soundResId)
    {
        // on the main thread the request is queued
        if (Looper.getMainLooper() == Looper.myLooper())
            enqueueEvent(QueuedEvent.kindStop, soundResId);
        else if (isSoundPoolAvailable())
        {
            stopSoundPoolStream(soundResId);
        }
        else
        {
            try {
                for (int idx = 0; idx < players.size(); idx++) {
                    if (((SoundSlot) players.get(idx)).value.equals(soundResId)) {
                        if (releasePlayer((SoundSlot) players.get(idx)))
                            idx--;
                    }
                }
            } catch (Throwable exc) {

            }
        }
    }

    /**
     * Clears wantsPlay so a sound still loading does not start from onLoadComplete, then stops and
     * forgets each stream of it. A sound never requested has no entry, and nothing happens.
     */
    private void stopSoundPoolStream(int soundResId)
    {
        synchronized (soundMap)
        {
            LoadedSound slot = (LoadedSound) soundMap.get(soundResId);
            if (slot != null) {
                slot.wantsPlay = false;
                Iterator iter = slot.streamIds.iterator();
                while (iter.hasNext()) {
                    soundPool.stop((int) iter.next());
                }
                slot.streamIds.clear();
            }
        }
    }

    /**
     * Limit events carry no player. enqueuePlayerEvent accepts a null player only for these two
     * kinds.
     */
    @Override
    public void onInfo(MediaRecorder recorder, int what, int extra)
    {
        try
        {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) // 60 second limit
                enqueuePlayerEvent(QueuedEvent.kindMaxDuration, null);

            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) // 64kB limit
                enqueuePlayerEvent(QueuedEvent.kindMaxFileSize, null);
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * A non-zero status is ignored and the entry stays unloaded, so later requests for that sound
     * do nothing.
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int resId, int status)
    {
        if (status != 0) return;

        synchronized (soundMap) {
            Iterator iter = soundMap.keySet().iterator();

            while (iter.hasNext()) {
                // resId here is the SoundPool sample id, so it is compared with each entry's
                // stored soundId, not with the map key.
                int soundId = (int) iter.next();
                if (((LoadedSound) soundMap.get(soundId)).soundId == resId) {
                    ((LoadedSound) soundMap.get(soundId)).loaded = true;
                    if (((LoadedSound) soundMap.get(soundId)).wantsPlay) {
                        playSoundEffect(soundId, false);
                    }
                }
            }
        }
    }

    /**
     * The player is started later, when drainEvents handles the queued kindStart.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        try
        {
            enqueuePlayerEvent(QueuedEvent.kindStart, mp);
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * The duration and size limits make the recorder report through onInfo, which queues a stop. A
     * failure anywhere is swallowed.
     */
    public void startRecording()
    {
        try
        {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(recordFilePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            recorder.setOnInfoListener(this);
            recorder.setMaxDuration(60000); // 60 seconds
            recorder.setMaxFileSize(64 * 1024); // 64 kB

            // If prepare fails, start() throws and the outer catch swallows it. In that case
            // recording is already true, and the stop call that follows fails quietly but still
            // releases the recorder.
            try {
                recorder.prepare();
            } catch (IOException exc) {
            }

            recording = true;
            recordStartTime = System.currentTimeMillis();
            recorder.start();
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * Returns at once unless recording. The flag is cleared first, so a second call, such as a
     * limit event after a manual stop, does nothing. elapsed is the wall-clock length in
     * milliseconds.
     */
    public void stopRecording()
    {
        if (!recording) return;
        recording = false;
        long elapsed = System.currentTimeMillis() - recordStartTime;
        try
        {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
            FileInputStream inp = activity.openFileInput(recordFileName);
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            byte helper[] = new byte[4096];
            int result = 0;
            // Copies the file in 4 KiB chunks until read returns -1.
            while (result >= 0)
            {
                result = inp.read(helper);
                if (result > 0)
                    bstream.write(helper, 0, result);
            }
            inp.close();
            activity.deleteFile(recordFileName);

            // When the game has started, the clip and its length go to the game controller;
            // otherwise it plays locally with id 1.
            if (activity.gameListener.started)
                activity.gameController.sendVoice(bstream.toByteArray(), (int)elapsed);
            else playBytes(1, bstream.toByteArray());
        }
        catch (Throwable exc)
        {

        }
    }

    /**
     * Used for main-thread requests. arg carries the resource id and player stays null.
     */
    private void enqueueEvent(int kind, int resId)
    {
        synchronized (eventQueue)
        {
            eventQueue.add(new QueuedEvent(kind, resId));
        }
    }

    private void enqueuePlayerEvent(int kind, MediaPlayer player)
    {
        // Events without a player are dropped, except the two recorder-limit kinds, which never
        // carry one.
        if (player == null && kind != QueuedEvent.kindMaxDuration && kind != QueuedEvent.kindMaxFileSize) return;
        synchronized (eventQueue)
        {
            eventQueue.add(new QueuedEvent(kind, player));
        }
    }

    /**
     * kind selects the branch in handleEvent. player is set only for player events and arg only
     * for resource-id events.
     */
    private class QueuedEvent
    {
        public int kind;
        public MediaPlayer player;
        public int arg;

        public QueuedEvent(int kind, MediaPlayer player)
        {
            this.kind = kind;
            this.player = player;
        }

        public QueuedEvent(int kind, int resId)
        {
            this.kind = kind;
            this.arg = resId;
        }

        public static final int kindStart = 2;
        public static final int kindFinish = 3;
        public static final int kindError = 4;
        public static final int kindPlay = 1;
        public static final int kindStop = 8;
        public static final int kindMaxDuration = 5; // 60 second limit calls for MediaRecorder
        public static final int kindMaxFileSize = 6; // 64kB size limit calls for MediaRecorder
        public static final int kindStopAll = 7;
    }

    /**
     * Takes events from the head one at a time under the queue lock and handles each outside it,
     * so callbacks can keep adding. Events added during draining are handled in the same call. A
     * throw ends the drain and leaves the rest for the next call.
     */
    public void drainEvents()
    {
        boolean done = false;

        while (!done)
        {
            try
            {
                QueuedEvent evt = null;
                synchronized (eventQueue)
                {
                    if (eventQueue.size() > 0) {
                        evt = (QueuedEvent) eventQueue.get(0);
                        eventQueue.remove(0);
                    }
                }
                if (evt == null) done = true;
                else handleEvent(evt.kind, evt.arg, evt.player);
            }
            catch (Throwable exc)
            {
                return;
            }
        }
    }
}

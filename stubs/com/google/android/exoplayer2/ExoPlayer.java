// Stand-in for ExoPlayer 2 (exoplayer-core/ui, AARs on Google's Maven) (not on Maven Central): only the members this app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/** Player state only (no decoding here): source, play-when-ready, listeners. */
public class ExoPlayer implements Player {
    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;
    private final List<EventListener> listeners = new ArrayList<>();
    private MediaSource source;
    private boolean playWhenReady;
    private boolean released;
    private final AudioComponent audio = volume -> {
    };

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        notifyState();
    }

    public void prepare(MediaSource source) {
        this.source = source;
        notifyState();
    }

    public AudioComponent getAudioComponent() {
        return audio;
    }

    public void setRepeatMode(int repeatMode) {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public int getPlaybackState() {
        return !released && source != null ? STATE_READY : STATE_IDLE;
    }

    public void release() {
        released = true;
        source = null;
        listeners.clear();
    }

    private void notifyState() {
        for (EventListener l : new ArrayList<>(listeners)) l.onPlayerStateChanged(playWhenReady, getPlaybackState());
    }
}

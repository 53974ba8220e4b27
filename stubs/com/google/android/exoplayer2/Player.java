// Stand-in for ExoPlayer 2 (exoplayer-core/ui, AARs on Google's Maven) (not on Maven Central): only the members this app calls.
package com.google.android.exoplayer2;

public interface Player {
    int REPEAT_MODE_ALL = 2;

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }

    interface AudioComponent {
        void setVolume(float volume);
    }
}

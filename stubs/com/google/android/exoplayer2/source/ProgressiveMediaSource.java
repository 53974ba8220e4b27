// Stand-in for ExoPlayer 2 (exoplayer-core/ui, AARs on Google's Maven) (not on Maven Central): only the members this app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class ProgressiveMediaSource implements MediaSource {
    private ProgressiveMediaSource() {
    }

    public static class Factory {
        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource();
        }
    }
}

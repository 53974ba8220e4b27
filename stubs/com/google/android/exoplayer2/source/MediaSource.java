// Stand-in for ExoPlayer 2 (exoplayer-core/ui, AARs on Google's Maven) (not on Maven Central): only the members this app calls.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}

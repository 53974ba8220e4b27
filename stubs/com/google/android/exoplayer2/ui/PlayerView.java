// Stand-in for ExoPlayer 2 (exoplayer-core/ui, AARs on Google's Maven) (not on Maven Central): only the members this app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private boolean controllerVisible = true;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void hideController() {
        controllerVisible = false;
    }

    public boolean isControllerVisible() {
        return controllerVisible;
    }
}

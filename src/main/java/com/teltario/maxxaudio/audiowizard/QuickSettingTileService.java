/*
 * Shows a Quick Settings tile as active while the panel listens and after it is added, and
 * inactive when listening stops or it is removed; tapping it opens MainActivity and collapses the
 * panel.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

public class QuickSettingTileService extends TileService {
    private static String TAG = QuickSettingTileService.class.getSimpleName();

    /**
     * update state. (Active, In-active)
     * @param state: State. (Tile.STATE_ACTIVE, Tile.STATE_INACTIVE)
     */
    private void updateTileState(int state){
        Tile tile = getQsTile();

        // With no tile there is nothing to update, so the method logs and returns instead of
        // throwing.
        if (null == tile) {
            Log.e(TAG, "tile=null");
            return;
        }
        tile.setState(state);
        // setState only changes the local Tile object; updateTile pushes the new state to the
        // system UI.
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), MainActivity.class.getName());
        // A service context has no task of its own, so the activity must start in a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }

    @Override
    public void onStartListening() {
        Log.e(TAG, "onStartListening");
        updateTileState(Tile.STATE_ACTIVE);
        super.onStartListening();
    }

    @Override
    public void onStopListening() {
        Log.e(TAG, "onStopListening");
        updateTileState(Tile.STATE_INACTIVE);
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        Log.e(TAG, "onTileAdded");
        updateTileState(Tile.STATE_ACTIVE);
    }

    @Override
    public void onTileRemoved() {
        updateTileState(Tile.STATE_INACTIVE);
        super.onTileRemoved();
    }
}

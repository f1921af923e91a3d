/*
 * Supplies a Quick Settings tile that shows the app logo and name, inactive, with a disconnected
 * description, and opens BottomControlsActivity when tapped while collapsing the shade. The tile
 * is redrawn each time the system starts listening, and onDestroy closes the current database.
 */
package com.zenmedor.ariela.service;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.bottomcontrols.BottomControlsActivity;
import com.zenmedor.ariela.common.Utils;

import static com.zenmedor.arielacore.common.Utils.DEBUG;
import static com.zenmedor.arielacore.common.Utils.closeCurrentDB;

public class ArielaQuickSettingsService extends TileService {
    private static final String TAG = Utils.makeTAG(ArielaQuickSettingsService.class);

    public ArielaQuickSettingsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (DEBUG)
            Log.d(TAG, "onCreate");

    }

    @Override
    public void onDestroy() {
        if (DEBUG)
            Log.d(TAG, "onDestroy");

        closeCurrentDB();

        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        if (DEBUG)
            Log.d(TAG, "onStartListening");

        // getQsTile is valid only while the tile is listening, so the tile is set up here rather
        // than in onCreate; updateTile pushes these changes to the system.
        Tile tile = getQsTile();
        tile.setIcon(Icon.createWithResource(this, R.drawable.vector_ic_ariela_small_logo));
        tile.setLabel(getString(R.string.app_name));
        tile.setContentDescription(getString(R.string.disconnected_text));
        // The state is fixed; no code in this service marks the tile active.
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onStopListening() {
        if (DEBUG)
            Log.d(TAG, "onStopListening");
    }

    @Override
    public void onClick() {
        if (DEBUG)
            Log.d(TAG, "onClick");

        // NEW_TASK is needed because the activity is started from a service context rather than
        // from another activity.
        startActivityAndCollapse(new Intent(this, BottomControlsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}

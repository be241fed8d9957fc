/*
 * Checks the quick settings tile: listening marks the tile active, stopping marks it inactive, and
 * a click starts MainActivity as a new task.
 */
package com.teltario.maxxaudio.audiowizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingTileServiceTest {
    @Test
    public void tileOpensMainScreenAndShowsListeningState() {
        QuickSettingTileService service = Robolectric.buildService(QuickSettingTileService.class).create().get();

        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());

        service.onClick();
        // The click starts the activity from the service's context, so the intent is recorded on
        // the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Android refuses startActivity from a non-activity context unless FLAG_ACTIVITY_NEW_TASK
        // is set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        service.onStopListening();
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
    }
}

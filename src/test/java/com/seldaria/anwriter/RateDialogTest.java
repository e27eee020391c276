/*
 * Counts activity results by opening help from the menu and returning with a cancel, one result
 * per round. Every sixth result takes the interstitial branch, which leaves an ad object that is
 * not loaded. The 31st result shows the rate dialog, and a neutral answer keeps isRated false with
 * no second dialog in the same run. After a restart the dialog comes again, and a positive answer
 * sets isRated and starts a store view intent. After that no later run shows it.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The rate dialog on the 31st activity result and the interstitial branch every 6th. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /** Opens the help screen from the menu and comes back from it: one activity result. */
    private static void results(EditorRobot r, int count) {
        // Each round clicks the help item, consumes the intent it started, and delivers a
        // cancelled result for it, then lets the main looper run.
        for (int i = 0; i < count; i++) {
            r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.helpItem));
            Intent started = shadowOf(r.activity).getNextStartedActivityForResult().intent;
            shadowOf(r.activity).receiveResult(started, Activity.RESULT_CANCELED, null);
            EditorRobot.idle();
        }
    }

    /** A new process: the static flags start over, the stored preferences stay. */
    private static AlertDialog rateDialog(EditorRobot r) {
        // Fails unless the latest dialog is showing with the rate title; returns it so the caller
        // can press one of its buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(r.activity.getString(R.string.rate_head),
                ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void rateDialogOnThe31stResultOnceAndNeverAfterRating() {
        // Restarting once at the start means counting begins in a run that already has stored
        // preferences, as the later runs do.
        EditorRobot r = EditorRobot.start().restart();
        // Every 6th result goes to the interstitial branch; the stand-in never has an ad loaded.
        results(r, 6);
        assertNotNull(r.activity.interstitialAd);
        assertFalse(r.activity.interstitialAd.isLoaded());
        // Six plus twenty-four makes thirty results with no dialog shown; the single result after
        // this is the 31st.
        results(r, 24);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        results(r, 1);
        rateDialog(r).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditorRobot.idle();
        assertFalse(DocumentSettings.isRated);
        // Thirty-one more results in the same run, sixty-two in all, still leave exactly one shown
        // dialog.
        results(r, 31);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Next run: asked again, and rated this time; the store page opens.
        r = r.restart();
        // The count starts over in the new run, so the 31st result asks again.
        results(r, 31);
        rateDialog(r).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorRobot.idle();
        assertTrue(DocumentSettings.isRated);
        Intent store = shadowOf(r.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a view action whose data names this app's package.
        assertEquals("market://details?id=com.seldaria.anwriter", store.getDataString());

        // After rating, never again, not even in a later run.
        r = r.restart();
        // Shown dialogs are counted across the whole test, so the snapshot is taken first and must
        // not grow during another thirty-one results.
        int shown = ShadowDialog.getShownDialogs().size();
        results(r, 31);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(DocumentSettings.isRated);
    }
}

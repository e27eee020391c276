/*
 * Drives the editor as a launcher icon would and checks the GDPR consent flow. The dialog fragment
 * tagged "gdprdialog" appears on each start until it has been answered, and ads are set up either
 * way. An answer is written both to default shared preferences and to the ads SDK. Each test
 * starts the activity, destroys it, then starts it again, so the second start sees only what the
 * first one persisted. Robolectric gives every test a fresh application, so each test begins as a
 * first start.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.editor.GdprConsentDialog;

/** The launcher starts the editor; on first start the GDPR consent dialog asks once. */
@RunWith(RobolectricTestRunner.class)
public class EditorStartTest {
    /**
     * Default shared preferences of the test application, where the consent answer is read back
     * from.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstStartAsksForConsentThenTheNextStartDoesNot() {
        EditorRobot first = launch();
        assertTrue(first.activity.getSupportFragmentManager().findFragmentByTag("gdprdialog") instanceof GdprConsentDialog);
        assertTrue(first.activity.adsInitialized);
        assertNotNull(first.activity.interstitialAd);
        assertEquals(1, first.activity.getOpenDocuments().size());
        assertEquals("noname.html", first.document().getFileName());
        assertEquals("", first.text());

        // BUTTON_POSITIVE accepts; the false defaults in the next two reads make them pass only if
        // true was actually stored.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("gdpr_consent", false));
        assertTrue(prefs.getBoolean("gdpr_consent_dialog", false));
        assertTrue(MobileAds.hasUserConsent());

        // Tearing the first activity down fully before relaunching makes the second start decide
        // from preferences, not from anything held by the live activity.
        first.controller.pause().stop().destroy();
        EditorRobot second = launch();
        assertNull(second.activity.getSupportFragmentManager().findFragmentByTag("gdprdialog"));
        assertTrue(second.activity.adsInitialized);
        assertEquals(1, second.activity.getOpenDocuments().size()); // the stored document is back
        assertEquals("noname.html", second.document().getFileName());
    }

    @Test
    public void consentDialogReturnsUntilAnsweredAndADeclineIsApplied() {
        EditorRobot first = launch();
        // Cancelling dismisses without an answer, so no "gdpr_consent_dialog" key may be written
        // and the next start must ask again.
        ShadowDialog.getLatestDialog().cancel(); // back: no answer
        assertFalse(prefs.contains("gdpr_consent_dialog"));

        first.controller.pause().stop().destroy();
        EditorRobot second = launch();
        assertNotNull(second.activity.getSupportFragmentManager().findFragmentByTag("gdprdialog"));
        // Consent is set to true first, so the check after the decline proves the decline reached
        // the SDK rather than a false default.
        MobileAds.setUserConsent(true);
        InterstitialAd before = second.activity.interstitialAd;
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The true default makes this pass only if false was stored.
        assertFalse(prefs.getBoolean("gdpr_consent", true));
        assertTrue(prefs.getBoolean("gdpr_consent_dialog", false));
        assertFalse(MobileAds.hasUserConsent());
        assertNotSame(before, second.activity.interstitialAd); // consent applied, ad request made again
    }

    private static EditorRobot launch() {
        return EditorRobot.startAsIs(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Clicks a button of the latest AlertDialog and runs what the click posted to the main looper;
     * the dialog must be showing before and dismissed after.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        EditorRobot.idle();
        assertFalse(dialog.isShowing());
    }
}

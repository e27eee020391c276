/*
 * Drives the editor through EditorRobot to check the back-key exit, the fullscreen toggle and the
 * privacy dialog. Back presses go through the activity's key dispatch as a down and up pair, and
 * corner taps go to the editor view as touch events. Each helper idles the main looper, so posted
 * work and toasts are visible to the asserts.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Back twice to exit, the fullscreen corner button, the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class BackAndPrivacyTest {

    private static void back(EditorRobot r) {
        r.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        EditorRobot.idle();
    }

    /**
     * Touches 5 pixels in from the editor's bottom right corner, sends the up event 50 ms after
     * the down, and then idles.
     */
    private static void tapCorner(EditorRobot r) {
        long now = SystemClock.uptimeMillis();
        float x = r.editor.getWidth() - 5, y = r.editor.getHeight() - 5;
        r.editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        r.editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        EditorRobot.idle();
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsSavesAndExits() throws Exception {
        EditorRobot r = EditorRobot.start();
        r.type("kept");
        back(r);
        assertFalse(r.activity.isFinishing());
        assertEquals(r.activity.getString(R.string.exit_twice), ShadowToast.getTextOfLatestToast());
        // Waiting 1.6 s outlasts the 1.5 s window, so the next back counts as a first press again
        // and shows a second toast.
        Thread.sleep(1600);
        back(r);
        assertFalse(r.activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes right after the previous one, so the activity finishes and no further
        // toast appears.
        back(r);
        assertTrue(r.activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // Saved on the way out: a new start finds the text.
        assertEquals("kept", EditorRobot.start().text());
    }

    @Test
    public void cornerButtonTogglesFullscreenAndMenuShowsThePrivacyPolicy() throws Exception {
        EditorRobot r = EditorRobot.start();
        View decor = r.activity.getWindow().getDecorView();
        // The first tap hides the action bar and the navigation; the second shows the action bar
        // again and clears all system UI flags.
        tapCorner(r);
        assertFalse(r.activity.getSupportActionBar().isShowing());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        tapCorner(r);
        assertTrue(r.activity.getSupportActionBar().isShowing());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());

        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.privacyItem));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(r.activity.getString(R.string.welcome_priv),
                ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        WebView policy = d.findViewById(R.id.policyWebView);
        assertEquals("file:///android_asset/privacy.html", shadowOf(policy).getLastLoadedUrl());
        // Opening the asset throws if privacy.html is not packaged, so this proves that the URL
        // loaded by the web view exists.
        r.activity.getAssets().open("privacy.html").close();
    }
}

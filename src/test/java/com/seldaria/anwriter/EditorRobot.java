/*
 * Wraps a Robolectric activity controller for MainActivityFree and exposes its editor view,
 * document and text to tests. start and startAsIs reset the statics a fresh process would have
 * before they build the activity, so tests in one JVM do not see each other's settings or dialog
 * flags. After that, type, key and click act on the editor and idle the main looper, so each
 * call's posted work is done before it returns. restart destroys the activity and starts again,
 * which lets tests check what was saved.
 */
package com.seldaria.anwriter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.editor.Document;

import com.seldaria.anwriter.editview.SyntaxEditText;

/** Test helper: drives the editor as a user does, from the launcher activity. */
public final class EditorRobot {
    public final ActivityController<MainActivityFree> controller;
    public final MainActivityFree activity;
    public final SyntaxEditText editor;

    private EditorRobot(ActivityController<MainActivityFree> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Idles before the lookup, so work posted during setup has run when the editor view is
        // fetched.
        idle();
        this.editor = activity.findViewById(R.id.editView);
    }

    /** Starts the launcher activity; the consent question counts as answered. */
    public static EditorRobot start() {
        // Marks the consent question as answered, so no consent dialog takes focus at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gdpr_consent_dialog", true).commit();
        return startAsIs(new Intent(Intent.ACTION_MAIN));
    }

    /** Starts the launcher activity with the given intent, as the first start after install. */
    public static EditorRobot startAsIs(Intent intent) {
        // a new process: the static state takes its first values
        EditorActivity.settings = null;
        // the syntax parser's AsyncTask runs in place; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test in a shared JVM, so they are cleared here to make
        // each start behave as the first.
        DocumentSettings.isRated = DocumentSettings.rateDialogShown = false;
        DocumentSettings.oldFilesDialogShown = DocumentSettings.viewMode = false;
        return new EditorRobot(Robolectric.buildActivity(MainActivityFree.class, intent).setup());
    }

    /** The app is left and started again as a new process. */
    public EditorRobot restart() {
        // The controller runs through pause, stop and destroy, so anything saved when the activity
        // is left is written before the new start reads it.
        controller.pause().stop().destroy();
        return start();
    }

    /** Taps a button of the editor screen. */
    public EditorRobot click(int id) {
        activity.findViewById(id).performClick();
        idle();
        return this;
    }

    /** Presses a button of an alert dialog, the framework's or androidx's. */
    public static void press(android.app.Dialog dialog, int which) {
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        // Idles so that the dialog's click handling and any work it posts are done when this
        // returns.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public InputConnection input() {
        // A new connection is made on each call; in view mode the editor returns null, so type
        // fails there.
        return editor.onCreateInputConnection(new EditorInfo());
    }

    /** Types text through the editor's input connection, as a soft keyboard does. */
    public EditorRobot type(String text) {
        // A cursor position of 1 puts the cursor after the committed text, as typing does.
        input().commitText(text, 1);
        idle();
        return this;
    }

    /** Presses and releases a hardware key with the given meta state (e.g. KeyEvent.META_CTRL_ON). */
    public EditorRobot key(int keyCode, int meta) {
        // Both events share one timestamp and a repeat count of 0, and they go to the editor's key
        // handlers directly rather than through the activity's dispatch.
        long now = SystemClock.uptimeMillis();
        editor.onKeyDown(keyCode, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        editor.onKeyUp(keyCode, new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
        return this;
    }

    public Document document() {
        return EditorActivity.getDocumentManager().getCurrentDocument();
    }

    public String text() {
        return editor.getText();
    }
}

/*
 * Sends hardware key events to the editor and checks each shortcut reaches its action. These
 * include starting the save, open and settings screens; new, switch and close document; the search
 * bar; the edit menu and its insertion; undo and paste; and the drawer. The drawer needs its
 * animation stepped by hand before its state can be read. A second test types "<blockq" with no
 * input connection and checks Shift+Tab inserts the single matching tag at once.
 */
package com.seldaria.anwriter;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hardware-keyboard shortcuts reach the menus' actions. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    /**
     * Both Ctrl flags are set together, as a left Ctrl key reports them.
     */
    static final int CTRL = META_CTRL_ON | META_CTRL_LEFT_ON;

    @Test
    public void shortcuts() {
        EditorRobot r = EditorRobot.start();
        DocumentSettings docs = EditorActivity.getDocumentManager();
        r.type("one");
        // Each shortcut starts a screen without a result; started() consumes the queue, so the
        // three checks must stay in this order.
        assertEquals(FilesSaveActivityFree.class.getName(), started(r.key(KEYCODE_S, CTRL)));
        assertEquals(FilesOpenActivityFree.class.getName(), started(r.key(KEYCODE_O, CTRL)));
        assertEquals(SettingsActivityFree.class.getName(), started(r.key(KEYCODE_P, CTRL)));

        r.key(KEYCODE_N, CTRL);
        assertEquals(2, docs.getDocuments().size());
        assertEquals("", r.text());
        // Ctrl+Tab moves from the new document (index 1) back to index 0, which shows "one".
        r.type("two").key(KEYCODE_TAB, CTRL);
        assertEquals(0, docs.getCurrentIndex());
        assertEquals("one", r.text());

        r.key(KEYCODE_F, CTRL);
        assertEquals(View.VISIBLE, r.activity.findViewById(R.id.searchLinearLayout).getVisibility());
        // A second Ctrl+F hides the search bar again.
        r.key(KEYCODE_F, CTRL);
        assertEquals(View.GONE, r.activity.findViewById(R.id.searchLinearLayout).getVisibility());

        // select all, then Shift+Tab opens the edit menu, whose first insertion wraps the selection
        r.key(KEYCODE_A, CTRL).key(KEYCODE_TAB, META_SHIFT_ON).key(KEYCODE_ENTER, 0);
        assertEquals("<b>one</b>", r.text());
        // One Ctrl+Z removes the whole wrap, so the insertion is a single undo step.
        r.key(KEYCODE_Z, CTRL);
        assertEquals("one", r.text());
        ((ClipboardManager) r.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "1"));
        // The cursor moves to the end first, so the pasted "1" is appended after "one".
        r.key(KEYCODE_MOVE_END, 0).key(KEYCODE_V, CTRL);
        assertEquals("one1", r.text());

        // Ctrl+W closes the current document and shows the next one
        r.key(KEYCODE_W, CTRL);
        assertEquals(1, docs.getDocuments().size());
        assertEquals("two", r.text());

        r.key(KEYCODE_D, CTRL);
        settleDrawer(r);
        assertTrue(r.activity.isDrawerOpen());
        // Ctrl+D toggles the drawer; each change is checked only after settling.
        r.key(KEYCODE_D, CTRL);
        settleDrawer(r);
        assertFalse(r.activity.isDrawerOpen());
    }

    @Test
    public void shiftTabWithoutAnInputConnection() {
        EditorRobot r = EditorRobot.start(); // hardware keys only: no input connection is made
        // Shift+comma gives "<", and the keys that follow type "blockq".
        r.key(KEYCODE_COMMA, META_SHIFT_ON);
        for (int k : new int[] {KEYCODE_B, KEYCODE_L, KEYCODE_O, KEYCODE_C, KEYCODE_K, KEYCODE_Q}) r.key(k, 0);
        // the edit menu has one entry for "<blockq", which goes in at once
        r.key(KEYCODE_TAB, META_SHIFT_ON);
        assertEquals("<blockquote></blockquote>", r.text());
    }

    /** Robolectric never draws: the drawer's slide is stepped by hand until it settles. */
    private static void settleDrawer(EditorRobot r) {
        shadowOf(r.activity).setCurrentFocus(r.editor); // the editor has the focus, as on a device
        // Ten steps of 100 ms, one second in all, with computeScroll after each to advance the
        // drawer's slide.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            r.activity.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    private static String started(EditorRobot r) {
        // Unlike a for-result lookup, this reads the plain started-activity queue, which is where
        // these shortcuts' screens land.
        return shadowOf(r.activity).getNextStartedActivity().getComponent().getClassName();
    }
}

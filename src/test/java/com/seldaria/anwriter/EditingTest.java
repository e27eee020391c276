/*
 * Drives the editor view from the launcher with soft-keyboard text, hardware keys, toolbar buttons
 * and touch gestures, and checks the text, cursor, clipboard and scroll after each step. Each step
 * starts from the cursor and selection that the previous one left, so the expected strings follow
 * a running trace. Key presses carry Ctrl and Shift meta states built the way a keyboard sends
 * them. The shadowed key map makes Ctrl+letter produce no character, so shortcuts must be
 * recognised from the key code. The wrap and line-number test writes the preferences before
 * starting the activity.
 */
package com.seldaria.anwriter;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyCharacterMap;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.seldaria.anwriter.editview.SyntaxEditText;

/** Editing text in the editor view, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditingTest.DeviceKeyMap.class)
public class EditingTest {
    /** As a device's key map: a letter pressed with Ctrl gives no character. */
    @Implements(KeyCharacterMap.class)
    public static class DeviceKeyMap extends ShadowKeyCharacterMap {
        /**
         * Returns 0 whenever Ctrl is held, and otherwise defers to Robolectric's own key map.
         */
        @Implementation
        protected static char nativeGetCharacter(long ptr, int keyCode, int metaState) {
            return (metaState & META_CTRL_ON) != 0 ? 0 : ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
        }
    }

    /**
     * Both the generic and the left-side flags are set, as a left Ctrl or Shift key reports them.
     */
    static final int CTRL = META_CTRL_ON | META_CTRL_LEFT_ON, SHIFT = META_SHIFT_ON | META_SHIFT_LEFT_ON;

    @Test
    public void editText() {
        EditorRobot r = EditorRobot.start();
        // Enter carries the two spaces of indentation over, so the new line starts "  c".
        r.type("  ab").key(KEYCODE_ENTER, 0).type("c");
        assertEquals("  ab\n  c", r.text());
        // Backspace removes c. After typing xy, Left puts the cursor before y and Forward Delete
        // removes it, leaving the cursor at column 3.
        r.key(KEYCODE_DEL, 0).type("xy").key(KEYCODE_DPAD_LEFT, 0).key(KEYCODE_FORWARD_DEL, 0);
        assertEquals("  ab\n  x", r.text());
        // Up keeps column 3, between a and b, and Shift+Left selects a before Ctrl+C copies it.
        r.key(KEYCODE_DPAD_UP, 0).key(KEYCODE_DPAD_LEFT, SHIFT).key(KEYCODE_C, CTRL);
        assertEquals("a", clip(r));
        r.key(KEYCODE_X, CTRL);
        assertEquals("  b\n  x", r.text());
        // After the cut the cursor is at column 2, so Down lands before x and the paste gives "
        // ax". Ctrl+Z then takes back just that paste.
        r.key(KEYCODE_DPAD_DOWN, 0).key(KEYCODE_V, CTRL);
        assertEquals("  b\n  ax", r.text());
        r.key(KEYCODE_Z, CTRL);
        assertEquals("  b\n  x", r.text());

        // Shift right puts a tab before each selected line, and shift left removes it again.
        r.click(R.id.selectAllButton);
        r.click(R.id.shiftRightButton);
        assertEquals("\t  b\n\t  x", r.text());
        r.click(R.id.shiftLeftButton);
        assertEquals("  b\n  x", r.text());
        // Pressed while a selection is active, the select button ends the selection.
        r.click(R.id.selectButton);
        assertFalse(r.editor.isSelecting());
        // Starting from the document's start with selection on, three forward steps select "  b",
        // which the Copy menu item copies.
        r.key(KEYCODE_MOVE_HOME, CTRL);
        r.click(R.id.selectButton);
        r.click(R.id.forwardButton);
        r.click(R.id.forwardButton);
        r.click(R.id.forwardButton);
        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.copyItem));
        assertEquals("  b", clip(r));

        // In view mode no input connection is made, the shift button leaves the text unchanged and
        // a dialog is then showing; after its positive button is pressed, typing works again.
        r.click(R.id.editViewButton);
        assertNull(r.input());
        r.click(R.id.shiftRightButton);
        assertEquals("  b\n  x", r.text());
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(leave.isShowing());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorRobot.idle();
        r.key(KEYCODE_MOVE_END, 0).type("!");
        assertEquals("  b!\n  x", r.text());
    }

    @Test
    public void inputMethodReadsTheTextAfterTheCursor() {
        EditorRobot r = EditorRobot.start().type("ab cd");
        r.key(KEYCODE_DPAD_LEFT, 0).key(KEYCODE_DPAD_LEFT, 0);
        // With the cursor after "ab ", asking for 5 characters returns only the 2 that exist, and
        // asking for 1 returns just c.
        assertEquals("cd", r.input().getTextAfterCursor(5, 0).toString());
        assertEquals("c", r.input().getTextAfterCursor(1, 0).toString());
    }

    @Test
    public void removeGivenEndFirstLeavesTheCursorAtItsStartAndUndoesInPlace() {
        EditorRobot r = EditorRobot.start().type("abcd");
        SyntaxEditText.RemoveEdit remove = r.editor.new RemoveEdit(0, 3, 0, 1);
        remove.apply();
        assertEquals("ad", r.text());
        assertEquals(1, r.editor.getCursorPos());
        remove.undo();
        assertEquals("abcd", r.text());
    }

    @Test
    public void selectionHandleDragsWithoutAnInputConnection() {
        EditorRobot r = EditorRobot.start(); // hardware keys and buttons only: no input connection is made
        // After abc is typed, the select button starts a selection and the top button moves the
        // cursor to column 0 while keeping the selection.
        r.key(KEYCODE_A, 0).key(KEYCODE_B, 0).key(KEYCODE_C, 0).click(R.id.selectButton).click(R.id.topButton);
        // the caret's handle at column 0 is dragged right, past the row's end
        int x = r.editor.getLeftPadding(), y = 0;
        while (!r.editor.isTouchingHandle(x, y, 0, 0)) y++;
        // The y found by scanning down from 0 at the left padding is the first point that touches
        // the handle, and the whole drag keeps that y.
        touch(r, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(r, MotionEvent.ACTION_MOVE, 10, r.editor.getWidth() / 2, y);
        touch(r, MotionEvent.ACTION_UP, 20, r.editor.getWidth() / 2, y);
        assertTrue(r.editor.isSelecting());
        // Dragging past the row's end stops the cursor at 3, the end of abc, and the selection
        // stays on.
        assertEquals(3, r.editor.getCursorPos());
    }

    @Test
    public void tapAfterAFastDragDoesNotScroll() {
        // One 5000-character line leaves room to scroll sideways, and Home puts the view at its
        // left.
        EditorRobot r = EditorRobot.start().type("w".repeat(5000)).key(KEYCODE_MOVE_HOME, 0);
        // a fast drag to the left, then a tap in place, which must not fling the view
        touch(r, MotionEvent.ACTION_DOWN, 0, 300, 50);
        // Five moves 10 ms apart go 40 px each, a speed of 4 px per ms, from x 300 down to 100.
        for (int t = 10; t <= 50; t += 10) touch(r, MotionEvent.ACTION_MOVE, t, 300 - 4 * t, 50);
        touch(r, MotionEvent.ACTION_UP, 50, 100, 50);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the drag's fling runs out
        int scroll = r.editor.getLeftScroll();
        assertTrue(scroll > 0);
        // The tap is at a new x, 150, but has no movement, so the recorded scroll must not change.
        touch(r, MotionEvent.ACTION_DOWN, 0, 150, 50);
        touch(r, MotionEvent.ACTION_UP, 50, 150, 50);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(scroll, r.editor.getLeftScroll());
    }

    @Test
    public void wrapAndLineNumbersFollowSettings() {
        // 100 words of 6 or 7 characters with their space make one line of 690 characters, so with
        // wrap on it spans several rows.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 100; i++) b.append("word").append(i).append(' ');
        String line = b.toString();
        settings(true, false);
        EditorRobot r = EditorRobot.start().type(line);
        assertEquals(line, r.text());
        assertTrue(r.editor.getLinesCount() > 1);
        int padding = r.editor.getLeftPadding();
        // undo on the last row of a wrapped line puts back exactly what was changed
        r.type("X").key(KEYCODE_Z, CTRL);
        assertEquals(line, r.text());
        // Two Shift+Left select the last two characters, "9 ", which Backspace removes.
        r.key(KEYCODE_DPAD_LEFT, SHIFT).key(KEYCODE_DPAD_LEFT, SHIFT).key(KEYCODE_DEL, 0);
        assertEquals(line.substring(0, line.length() - 2), r.text());
        r.key(KEYCODE_Z, CTRL);
        assertEquals(line, r.text());
        // With wrap off the line stays one row, and the line-number gutter widens the left
        // padding.
        settings(false, true);
        r = EditorRobot.start().type(line);
        assertEquals(1, r.editor.getLinesCount());
        assertTrue(r.editor.getLeftPadding() > padding);
    }

    private static void settings(boolean wrap, boolean lineNumbers) {
        // Mode 0 is private. commit writes synchronously, so the values are in place before the
        // next start reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivityFree", 0).edit()
                .putBoolean("lineWrap", wrap).putBoolean("lineNums", lineNumbers).commit();
    }

    private static String clip(EditorRobot r) {
        ClipboardManager cm = (ClipboardManager) r.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Shared by the calls of one gesture, so ACTION_DOWN must come first to set it.
     */
    private static long gestureStart;

    /** A touch event on the editor, t ms into a gesture that starts with ACTION_DOWN. */
    private static void touch(EditorRobot r, int action, int t, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) gestureStart = SystemClock.uptimeMillis();
        r.editor.dispatchTouchEvent(MotionEvent.obtain(gestureStart, gestureStart + t, action, x, y, 0));
        EditorRobot.idle();
    }

}

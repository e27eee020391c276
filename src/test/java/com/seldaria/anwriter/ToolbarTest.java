/*
 * Types three lines, then presses bar buttons one after another and checks the caret, selection
 * anchor, text and bar visibility after each; every step starts where the last one left the
 * editor, so the steps cannot be reordered. The tools and search bars are opened through
 * onOptionsItemSelected with a RoboMenuItem, as a menu tap would.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The navigation bar and the tools bar buttons. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    private static View click(EditorRobot r, int id) {
        View button = r.activity.findViewById(id);
        // A button inside a hidden bar fails here rather than being clicked while unseen.
        assertTrue(button.isShown());
        button.performClick();
        EditorRobot.idle();
        return button;
    }

    private static void assertCursor(EditorRobot r, int line, int pos) {
        assertEquals(line, r.editor.getCurrentLineNum());
        assertEquals(pos, r.editor.getCursorPos());
    }

    private static int background(EditorRobot r, int id) {
        // The cast fails for any background that is not a plain colour drawable.
        return ((ColorDrawable) r.activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void eachBarButtonDoesItsAction() {
        EditorRobot r = EditorRobot.start();
        r.type("one").key(KeyEvent.KEYCODE_ENTER, 0).type("two").key(KeyEvent.KEYCODE_ENTER, 0).type("three");
        View nav = r.activity.findViewById(R.id.statusBarNav);
        assertEquals(View.GONE, nav.getVisibility());
        click(r, R.id.toggleNavigation);
        assertEquals(View.VISIBLE, nav.getVisibility());

        click(r, R.id.topButton);
        assertCursor(r, 0, 0);
        click(r, R.id.forwardButton);
        assertCursor(r, 0, 1);
        // The bottom button goes to the end of the last line, three, which has five characters.
        click(r, R.id.bottomButton);
        assertCursor(r, 2, 5);
        click(r, R.id.backButton);
        assertCursor(r, 2, 4);

        // The select button anchors a selection at the caret; the navigation buttons extend it.
        click(r, R.id.selectButton);
        assertTrue(r.editor.isSelecting());
        assertEquals(r.activity.highlightColor, background(r, R.id.selectButton));
        click(r, R.id.topButton);
        assertEquals(2, r.editor.getStartSelLine());
        assertEquals(4, r.editor.getStartSelPos());
        assertCursor(r, 0, 0);
        click(r, R.id.selectButton);
        assertFalse(r.editor.isSelecting());
        assertEquals(r.activity.normalColor, background(r, R.id.selectButton));

        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.toolsItem));
        View tools = r.activity.findViewById(R.id.toolsLinearLayout);
        assertEquals(View.VISIBLE, tools.getVisibility());
        click(r, R.id.shiftRightButton);
        assertEquals("\tone\ntwo\nthree", r.text());
        click(r, R.id.shiftLeftButton);
        assertEquals("one\ntwo\nthree", r.text());
        // An upward selection: the cursor's line keeps its column through both shifts.
        click(r, R.id.bottomButton);
        click(r, R.id.selectButton);
        click(r, R.id.topButton);
        for (int i = 0; i < 3; i++) click(r, R.id.forwardButton);
        click(r, R.id.shiftRightButton);
        assertEquals("\tone\n\ttwo\n\tthree", r.text());
        click(r, R.id.shiftLeftButton);
        assertEquals("one\ntwo\nthree", r.text());
        assertCursor(r, 0, 3);
        click(r, R.id.selectButton);
        click(r, R.id.selectAllButton);
        assertTrue(r.editor.isSelecting());
        assertEquals(0, r.editor.getStartSelLine());
        assertEquals(0, r.editor.getStartSelPos());
        assertCursor(r, 2, 5);
        click(r, R.id.closeToolsBarImageButton);
        assertEquals(View.GONE, tools.getVisibility());
        // Closing the bar also clears the toolsBar flag in the static document manager, not only
        // the view.
        assertFalse(EditorActivity.getDocumentManager().toolsBar);

        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.searchItem));
        View search = r.activity.findViewById(R.id.searchLinearLayout);
        assertEquals(View.VISIBLE, search.getVisibility());
        click(r, R.id.closeSearchBarImageButton);
        assertEquals(View.GONE, search.getVisibility());

        click(r, R.id.toggleNavigation);
        assertEquals(View.GONE, nav.getVisibility());
    }
}

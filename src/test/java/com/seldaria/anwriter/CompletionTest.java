/*
 * Types into an HTML document through EditorRobot and checks the text after each completion,
 * closing-tag or edit-menu step. Each step starts from the cursor that the previous step left.
 */
package com.seldaria.anwriter;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The insertions bar, the completion popup, the closing-tag completion and the edit menu. */
@RunWith(RobolectricTestRunner.class)
public class CompletionTest {
    @Test
    public void completionsAndInsertions() {
        EditorRobot r = EditorRobot.start();
        assertTrue(r.document().getFileName().endsWith(".html"));
        TextView bar = r.activity.findViewById(R.id.completionsView);
        assertEquals(" <  </  \"\"  &nbsp;  <!-- ", bar.getText().toString());

        // the popup offers "dialog" and "div" for "<di"; the second is picked
        r.type("<di");
        // In the popup, one Down moves from dialog to div, and Enter inserts the tag pair with the
        // cursor between the tags, so x lands inside.
        r.activity.findViewById(R.id.contextMenuButton).performClick();
        r.key(KEYCODE_DPAD_DOWN, 0).key(KEYCODE_ENTER, 0).type("x");
        assertEquals("<div>x</div>", r.text());
        // "</" after an open tag closes it
        r.type("</");
        assertEquals("<div>x</div></div>", r.text());

        // the edit menu wraps the selection in the picked menu insertion
        r.key(KEYCODE_DPAD_LEFT, META_SHIFT_ON).key(KEYCODE_DPAD_LEFT, META_SHIFT_ON);
        r.activity.findViewById(R.id.contextMenuButton).performClick();
        r.key(KEYCODE_ENTER, 0);
        assertEquals("<div>x</di<b>v></b></div>", r.text());

        // "<" opens the tag popup; Enter takes its first entry
        r.key(KEYCODE_MOVE_END, 0);
        tap(bar);
        r.key(KEYCODE_ENTER, 0);
        assertEquals("<div>x</di<b>v></b></div><a href=\"\"></a>", r.text());
    }

    /** Taps the insertions bar at its start, over the first insertion. */
    private static void tap(TextView bar) {
        // x = 0 lands on the first insertion, " < ", and y = 5 stays inside the bar's first text
        // row.
        float x = 0;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        EditorRobot.idle();
    }
}

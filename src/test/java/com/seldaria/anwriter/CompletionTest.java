package com.seldaria.anwriter;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/** J4: the insertions bar, the completion popup, the closing-tag completion and the edit menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompletionTest.DevicePaint.class)
public class CompletionTest {
    /** Text bounds as wide as the measured text, as on a device (legacy graphics leave them empty). */
    @Implements(Paint.class)
    public static class DevicePaint extends ShadowPaint {
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            bounds.set(0, 0, (int) measureText(text, start, end), 1);
        }
    }

    @Test
    public void completionsAndInsertions() {
        EditorRobot r = EditorRobot.start();
        assertTrue(r.document().getFileName().endsWith(".html"));
        TextView bar = r.activity.findViewById(R.id.completionsView);
        assertEquals(" <  </  \"\"  &nbsp;  <!-- ", bar.getText().toString());

        // the popup offers "dialog" and "div" for "<di"; the second is picked
        r.type("<di");
        r.activity.findViewById(R.id.contextMenuButton).performClick();
        r.key(KEYCODE_DPAD_DOWN, 0).key(KEYCODE_ENTER, 0).type("x");
        assertEquals("<div>x</div>", r.text());
        // "</" after an open tag closes it
        r.type("</");
        assertEquals("<div>x</div></div>", r.text());

        tap(bar, 9);
        assertEquals("<div>x</div>\"\"</div>", r.text());
        assertEquals(13, r.editor.getCursorPos());

        // the edit menu wraps the selection in the picked menu insertion
        r.key(KEYCODE_DPAD_LEFT, META_SHIFT_ON).key(KEYCODE_DPAD_LEFT, META_SHIFT_ON);
        r.activity.findViewById(R.id.contextMenuButton).performClick();
        r.key(KEYCODE_ENTER, 0);
        assertEquals("<div>x</div<b>>\"</b>\"</div>", r.text());

        // "<" opens the tag popup; Enter takes its first entry
        r.key(KEYCODE_MOVE_END, 0);
        tap(bar, 1);
        r.key(KEYCODE_ENTER, 0);
        assertEquals("<div>x</div<b>>\"</b>\"</div><a href=\"\"></a>", r.text());
    }

    /** Taps the insertions bar over character i of its text. */
    private static void tap(TextView bar, int i) {
        Rect b = new Rect();
        bar.getPaint().getTextBounds(bar.getText().toString(), 0, bar.getText().length(), b);
        float x = i * b.right / (float) bar.getText().length();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        EditorRobot.idle();
    }
}

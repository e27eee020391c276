package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 (start) — smoke test of the robot for now. */
@RunWith(RobolectricTestRunner.class)
public class EditorStartTest {
    @Test
    public void typedTextReachesTheDocument() {
        EditorRobot robot = EditorRobot.start();
        robot.type("hello").key(android.view.KeyEvent.KEYCODE_ENTER, 0).type("x");
        assertEquals("hello\nx", robot.text());
    }
}

/*
 * Drives the open screen's codepage spinner through helpers shared with OpenFileTest. It opens the
 * charset chooser activity from the spinner's last entry and checks how picked charsets are
 * ordered and kept.
 */
package com.seldaria.anwriter;

import static com.seldaria.anwriter.OpenFileTest.back;
import static com.seldaria.anwriter.OpenFileTest.codepages;
import static com.seldaria.anwriter.OpenFileTest.next;
import static com.seldaria.anwriter.OpenFileTest.nextController;
import static com.seldaria.anwriter.OpenFileTest.pickCharset;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The charset chooser, from the open screen's codepage spinner. */
@RunWith(RobolectricTestRunner.class)
public class CharsetChooserTest {

    /**
     * Joins every entry except the last one, which opens the chooser, and puts a semicolon after
     * each.
     */
    static String items(Spinner spinner) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spinner.getCount() - 1; i++) sb.append(spinner.getItemAtPosition(i)).append(';');
        return sb.toString();
    }

    @Test
    public void pickedCharsetsJoinTheSpinnerAndBackCancels() {
        EditorRobot robot = EditorRobot.start();
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        ActivityController<FilesOpenActivityFree> screen = nextController(robot.activity, FilesOpenActivityFree.class);
        FilesOpenActivityFree open = screen.get();
        Spinner spinner = codepages(open);

        // Selecting the last entry opens the chooser, and backing out of it puts the spinner back
        // on entry 0.
        spinner.setSelection(spinner.getCount() - 1);
        EditorRobot.idle();
        CpActivityFree cp = next(open, CpActivityFree.class);
        cp.onBackPressed();
        back(open, cp);
        assertEquals(0, spinner.getSelectedItemPosition());

        // Each pick goes in right after UTF-8, so windows-1251, picked later, comes first. Picking
        // ISO-8859-1 again moves it forward without adding a duplicate.
        pickCharset(open, spinner, "ISO-8859-1");
        pickCharset(open, spinner, "windows-1251");
        assertEquals("UTF-8;windows-1251;ISO-8859-1;", items(spinner));
        pickCharset(open, spinner, "ISO-8859-1");
        assertEquals("UTF-8;ISO-8859-1;windows-1251;", items(spinner));

        // The history outlives the screen.
        open.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The open screen is fully destroyed before a fresh one is opened, so the order found
        // there cannot come from the old screen's spinner.
        screen.pause().stop().destroy();
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        open = next(robot.activity, FilesOpenActivityFree.class);
        assertEquals("UTF-8;ISO-8859-1;windows-1251;", items(codepages(open)));
    }
}

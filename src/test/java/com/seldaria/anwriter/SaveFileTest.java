/*
 * Checks saving through the menu and Ctrl+S. The helpers shared with the open-file tests run the
 * open and save screens and hand their results back to the editor. A windows-1251 file with CRLF
 * line ends is opened, edited and saved, and the test checks its bytes keep that encoding and line
 * break. A failing codepage leaves the file unchanged, and a new document's Ctrl+S goes to Save
 * As. A second test creates a directory, rejects a name with a forbidden symbol and saves in a
 * chosen codepage. It then confirms an overwrite, and finally checks a failed write keeps the
 * document's path and unsaved state.
 */
package com.seldaria.anwriter;

import static com.seldaria.anwriter.OpenFileTest.back;
import static com.seldaria.anwriter.OpenFileTest.codepages;
import static com.seldaria.anwriter.OpenFileTest.next;
import static com.seldaria.anwriter.OpenFileTest.nextController;
import static com.seldaria.anwriter.OpenFileTest.pickCharset;
import static com.seldaria.anwriter.OpenFileTest.find;
import static com.seldaria.anwriter.OpenFileTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Save and Save As. */
@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {

    @Test
    public void saveKeepsCodepageAndLineBreak() throws Exception {
        EditorRobot robot = EditorRobot.start();
        // The Save As screen keeps its codepage history ("UTF-8" here)...
        robot.key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        // The screen is destroyed without saving; only its codepage history, read in the later
        // Save As check, is kept.
        nextController(robot.activity, FilesSaveActivityFree.class).pause().stop().destroy();
        File dir = Environment.getExternalStorageDirectory();
        File file = new File(dir, "crlf.txt");
        // Written as windows-1251 with CRLF. After "три\n" is typed at the start and saved, the
        // bytes must be "три\r\nодин\r\nдва" in the same encoding, so the typed newline also
        // becomes CRLF.
        Files.write(file.toPath(), "один\r\nдва".getBytes("windows-1251"));

        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        FilesOpenActivityFree open = next(robot.activity, FilesOpenActivityFree.class);
        // The charset is chosen before the file is tapped, so the file is decoded as windows-1251
        // instead of the screen's default.
        pickCharset(open, codepages(open), "windows-1251");
        tap((ListView) open.findViewById(R.id.directoryListView), "crlf.txt");
        back(robot.activity, open);
        robot.type("три\n");
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.saveItem));
        // Saving a document that has a path writes straight to the file; no save screen is
        // expected here.
        assertArrayEquals("три\r\nодин\r\nдва".getBytes("windows-1251"), Files.readAllBytes(file.toPath()));
        // ...and selects a document's codepage that is not in it yet.
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.saveAsItem));
        // Windows-1251 was never picked on the Save As screen, yet it is preselected because it is
        // the document's codepage.
        assertEquals("windows-1251", codepages(next(robot.activity, FilesSaveActivityFree.class)).getSelectedItem());

        // A codepage the platform lacks fails the save and leaves the file as it was.
        robot.document().setCodepage("x-none");
        robot.type("!").key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        // Only the prefix is checked; the toast text may carry more after the error string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(robot.activity.getString(R.string.save_error)));
        assertArrayEquals("три\r\nодин\r\nдва".getBytes("windows-1251"), Files.readAllBytes(file.toPath()));

        // A new document's Ctrl+S goes to Save As.
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.newItem));
        robot.type("x").key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        // Fails unless the save screen was the next activity started.
        next(robot.activity, FilesSaveActivityFree.class);
    }

    @Test
    public void saveAsBrowsesNamesAndAsksBeforeOverwrite() throws Exception {
        EditorRobot robot = EditorRobot.start();
        robot.type("Жук\n");
        // The syntax index changes from 1 to 0 once the document is saved under a .txt name.
        assertEquals(1, robot.document().parser.syntaxIndex);
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.saveItem));
        FilesSaveActivityFree save = next(robot.activity, FilesSaveActivityFree.class);
        // The new-directory item opens a dialog with a text field. Its positive button creates
        // "out", which the file path below shows lies at the external storage root.
        save.onOptionsItemSelected(new RoboMenuItem(R.id.newDirectory));
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("out");
        EditorRobot.press(dialog, DialogInterface.BUTTON_POSITIVE);
        ListView list = save.findViewById(R.id.directoryListView);
        tap(list, "out");
        EditText name = save.findViewById(R.id.file_edit);
        // The "?" in the name is rejected with the wrong-symbol dialog, and nothing is saved
        // before the name is corrected.
        name.setText("bad?.txt");
        save.findViewById(R.id.saveButton).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(save.getString(R.string.wrong_symbol_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        EditorRobot.press(dialog, DialogInterface.BUTTON_POSITIVE);
        pickCharset(save, codepages(save), "windows-1251");
        name.setText("note.txt");
        save.findViewById(R.id.saveButton).performClick();
        back(robot.activity, save);
        File file = new File(Environment.getExternalStorageDirectory(), "out/note.txt");
        // Saved as windows-1251 with a plain "\n" break, since this new document's line break was
        // never set to CRLF.
        assertArrayEquals("Жук\n".getBytes("windows-1251"), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), robot.document().getPath());
        assertEquals(0, robot.document().parser.syntaxIndex);

        // Save As again starts in the last save directory and asks before overwriting.
        robot.type("Y");
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.saveAsItem));
        save = next(robot.activity, FilesSaveActivityFree.class);
        // The name field is filled with the last saved name, and the directory is the last one
        // saved to.
        assertEquals("note.txt", ((EditText) save.findViewById(R.id.file_edit)).getText().toString());
        save.findViewById(R.id.saveButton).performClick();
        // The positive button confirms overwriting the existing note.txt.
        EditorRobot.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        back(robot.activity, save);
        assertArrayEquals("Жук\nY".getBytes("windows-1251"), Files.readAllBytes(file.toPath()));

        // When the file cannot be written (the name is a directory's), the document keeps its path, unsaved.
        new File(file.getParentFile(), "sub").mkdir();
        robot.type("Z");
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.saveAsItem));
        save = next(robot.activity, FilesSaveActivityFree.class);
        ((EditText) save.findViewById(R.id.file_edit)).setText("sub");
        save.findViewById(R.id.saveButton).performClick();
        // The overwrite dialog appears because the name exists; confirming it leads to the failed
        // write.
        EditorRobot.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        back(robot.activity, save);
        assertEquals(file.getPath(), robot.document().getPath());
        // Path and unsaved state are unchanged, since the failed save must not move the document
        // to the new name.
        assertFalse(robot.document().isSaved());
    }
}

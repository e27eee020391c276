/*
 * Drives the editor through one session, then destroys it, starts a fresh activity and checks that
 * the state comes back from storage. The session types into the initial new document, opens one
 * file and closes it, opens a second file, moves the cursor, shows the tools bar and changes
 * settings. The file browser and charset chooser never run: their started-for-result intents are
 * answered with a path and codepage extra built by the test. The test then writes a charset list
 * straight into the activity preferences and starts once more. This checks that a list naming an
 * unknown charset is dropped as a whole.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.editor.Document;
import app.editor.FileBrowserActivity;

/** Documents, current tab, cursor, settings, charsets and directory history survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /**
     * Takes the next intent the activity started for a result from the shadow's queue. Each call
     * consumes one entry, so calls must follow the order in which the screens were started.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Menu "open", and the open screen returns the file. */
    private static void open(EditorRobot r, File f) {
        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        // The reply is sent against the intent the menu action just started. UTF-8 is forced as
        // the codepage so the file text decodes exactly as the file helper wrote it.
        shadowOf(r.activity).receiveResult(started(r.activity), Activity.RESULT_OK, new Intent()
                .putExtra(FileBrowserActivity.filePathKey, f.getPath()).putExtra(FileBrowserActivity.codepageKey, "UTF-8"));
        EditorRobot.idle();
    }

    /**
     * Creates the directory under the app's files directory if needed (an existing one is fine, as
     * the mkdirs result is ignored). It then overwrites the file with the text's UTF-8 bytes, so
     * the open step reads back the same text.
     */
    private static File file(String dir, String name, String text) throws Exception {
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir);
        d.mkdirs();
        File f = new File(d, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void stateComesBackAfterANewStart() throws Exception {
        File notes = file("notes", "a.txt", "first\nsecond");
        File old = file("old", "b.txt", "bye");
        EditorRobot r = EditorRobot.start();
        // This becomes document 0, "alpha\nbeta", which is checked after the restart as still new
        // and unsaved.
        r.type("alpha").key(KeyEvent.KEYCODE_ENTER, 0).type("beta");
        // A file from "old" is opened and closed again: its directory stays in the history.
        open(r, old);
        ListView list = r.activity.findViewById(R.id.files_list);
        // Child 0 is the new document and child 1 is the just-opened b.txt. The first context menu
        // entry must close it, since after the restart only the new document and notes remain
        // while the "old" directory is still in the history.
        list.showContextMenuForChild(list.getChildAt(1));
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        EditorRobot.idle();
        open(r, notes);
        r.key(KeyEvent.KEYCODE_DPAD_DOWN, 0).key(KeyEvent.KEYCODE_DPAD_RIGHT, 0).key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.toolsItem));

        // Settings screen: font size, CRLF line end, monospace switched, a charset from the chooser.
        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.settingsItem));
        // Kept because the editor's cancelled result for this same intent is delivered only after
        // the settings screen is destroyed.
        Intent settingsIntent = started(r.activity);
        ActivityController<SettingsActivityFree> sc = Robolectric.buildActivity(SettingsActivityFree.class, settingsIntent).setup();
        SettingsActivityFree s = sc.get();
        ((EditText) s.findViewById(R.id.settingsFontSizeEditText)).setText("20");
        ((Spinner) s.findViewById(R.id.settingsLineEndSpinner)).setSelection(1);
        // Read before the click toggles the checkbox, so the later check expects the inverse
        // whatever the default was.
        boolean mono = EditorActivity.getDocumentManager().monoSupport;
        s.findViewById(R.id.settingsMonotypeCheckBox).performClick();
        Spinner cp = s.findViewById(R.id.settingsCodepageSpinner);
        // The last codepage entry starts the charset chooser. Its reply is faked below with
        // windows-1251 rather than building the chooser.
        cp.setSelection(cp.getCount() - 1);
        EditorRobot.idle();
        shadowOf(s).receiveResult(started(s), Activity.RESULT_OK, new Intent().putExtra(FileBrowserActivity.codepageKey, "windows-1251"));
        sc.pause().stop().destroy();
        // The editor gets a cancelled result with no data. The settings asserted after the restart
        // must therefore have been stored as the settings screen paused and was destroyed, not
        // passed back through the result.
        shadowOf(r.activity).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        EditorRobot.idle();

        r.controller.pause().stop().destroy();
        // Destroying the old controller stores the documents, cursor and tool state. The fresh
        // start must read all of them back through the static document manager.
        r = EditorRobot.start();

        DocumentSettings ds = EditorActivity.getDocumentManager();
        List<Document> docs = ds.getDocuments();
        assertEquals(2, docs.size());
        assertEquals("alpha\nbeta", docs.get(0).getText());
        assertTrue(docs.get(0).isNew());
        assertEquals(notes.getPath(), docs.get(1).getPath());
        assertEquals(1, ds.getCurrentIndex());
        assertEquals("first\nsecond", r.text());
        assertEquals(1, r.editor.getCurrentLineNum());
        assertEquals(2, r.editor.getCursorPos());
        assertEquals(View.VISIBLE, r.activity.findViewById(R.id.toolsLinearLayout).getVisibility());
        assertEquals(20, ds.getFontSize());
        assertEquals("\r\n", ds.getLineBreak());
        assertEquals(!mono, ds.monoSupport);
        assertEquals("windows-1251", ds.getCharset());
        // The chosen charset is put first, ahead of UTF-8, in the stored charset list.
        assertArrayEquals(new String[] {"windows-1251", "UTF-8"}, ds.getCharsetNames());
        assertTrue(ds.getDirectories().contains(old.getParent()));
        assertTrue(ds.getDirectories().contains(notes.getParent()));

        // A stored charset list with a name this platform lacks is not taken.
        r.controller.pause().stop().destroy();
        // Written after the destroy and with commit, which is synchronous, so the next start reads
        // this list instead of the one the destroy stored.
        r.activity.getPreferences(0).edit().putString(DocumentSettings.KEY_CHARSETS, "windows-1251;x-none").commit();
        EditorRobot.start();
        // The whole list is rejected, not only the unknown name, while the default charset stays
        // windows-1251.
        assertArrayEquals(new String[0], EditorActivity.getDocumentManager().getCharsetNames());
        assertEquals("windows-1251", EditorActivity.getDocumentManager().getCharset());
    }
}

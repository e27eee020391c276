/*
 * Checks creating, switching and closing documents through the options menu, the drawer's list and
 * its context menu. Counts and the current index are read from the shared document manager. The
 * tests share statics with other tests, so the old-files warning flag is reset first where a test
 * depends on it. Each helper idles the main looper after acting, so the asserts see the state
 * after posted work.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.editor.Document;

/** New document, and the document list in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private static void newDocument(EditorRobot r) {
        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.newItem));
        EditorRobot.idle();
    }

    private static void tap(EditorRobot r, int position) {
        ListView list = r.activity.findViewById(R.id.files_list);
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition to find the row view.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        EditorRobot.idle();
    }

    /** Long-presses a document in the drawer list and picks an entry of the context menu. */
    private static void contextMenu(EditorRobot r, int position, int entry) {
        ListView list = r.activity.findViewById(R.id.files_list);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // The context menu appears as a framework AlertDialog whose list holds the entries. The
        // entry index is used as the child index, so the entry must be visible.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
        EditorRobot.idle();
    }

    private static boolean shows(View v, String text) {
        // Searches the view tree depth first for a TextView that shows exactly the given text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static List<Document> documents() {
        return EditorActivity.getDocumentManager().getDocuments();
    }

    @Test
    public void newDocumentBecomesCurrentAndTheOldFilesWarningShowsOnce() {
        DocumentSettings.oldFilesDialogShown = false;
        EditorRobot r = EditorRobot.start();
        r.type("first");
        Document first = r.document();
        // The first document plus 9 new ones make 10 without any dialog; the warning first appears
        // when the 11th document is created.
        for (int i = 0; i < 9; i++) newDocument(r);
        assertEquals(10, documents().size());
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        newDocument(r);
        assertEquals(11, documents().size());
        assertEquals(10, EditorActivity.getDocumentManager().getCurrentIndex());
        assertNotSame(first, r.document());
        assertTrue(r.document().isNew());
        assertEquals("", r.text());
        assertEquals("first", first.getText());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(shows(warning.getWindow().getDecorView(), r.activity.getString(R.string.old_files_message)));

        // The 12th document adds no dialog, so the warning is shown only once.
        newDocument(r);
        assertEquals(12, documents().size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawerListSwitchesDocumentsAndClosesThem() {
        EditorRobot r = EditorRobot.start();
        r.type("alpha").key(KeyEvent.KEYCODE_ENTER, 0).type("beta");
        newDocument(r);
        r.type("gamma");
        newDocument(r);
        r.type("delta");
        newDocument(r);
        r.type("epsilon");
        newDocument(r);
        r.type("zeta");

        tap(r, 0);
        assertEquals("alpha\nbeta", r.text());
        assertEquals(1, r.editor.getCurrentLineNum());
        assertEquals(4, r.editor.getCursorPos());
        tap(r, 1);
        assertEquals("gamma", r.text());
        assertEquals(0, r.editor.getCurrentLineNum());
        assertEquals(5, r.editor.getCursorPos());
        tap(r, 2);
        assertEquals("delta", r.text());

        // Close a document before the current one: the current one stays shown.
        contextMenu(r, 1, 0);
        assertEquals(4, documents().size());
        assertEquals("delta", r.text());
        assertEquals(1, EditorActivity.getDocumentManager().getCurrentIndex());

        // Ctrl+W closes the current document: the next one is shown.
        r.key(KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON);
        assertEquals(3, documents().size());
        assertEquals("epsilon", r.text());

        // Close the current (last) document: the first one is shown.
        tap(r, 2);
        contextMenu(r, 2, 0);
        assertEquals(2, documents().size());
        assertEquals("alpha\nbeta", r.text());
        assertEquals(1, r.editor.getCurrentLineNum());

        // Entry 2 on epsilon leaves it as the only document, at index 0.
        contextMenu(r, 1, 2);
        assertEquals(1, documents().size());
        assertEquals("epsilon", r.text());
        assertEquals(0, EditorActivity.getDocumentManager().getCurrentIndex());

        // Entry 1 on the only document leaves one new, empty document in its place.
        contextMenu(r, 0, 1);
        assertEquals(1, documents().size());
        assertEquals("", r.text());
        assertTrue(r.document().isNew());
    }
}

/*
 * Checks the search bar against a two-line text with Find, Replace and Replace All. The find text
 * is a case-insensitive regular expression, and the replacement understands group references and
 * escapes. Finding wraps to the top after the last match, Replace All undoes in one step, and
 * empty, invalid and unmatched patterns each give their own toast. Case folding also works for
 * Cyrillic text.
 */
package com.seldaria.anwriter;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The search bar finds, replaces and replaces all. */
@RunWith(RobolectricTestRunner.class)
public class SearchReplaceTest {
    @Test
    public void searchAndReplace() {
        EditorRobot r = EditorRobot.start();
        r.type("Cat cat\ndog CAT").key(KEYCODE_MOVE_HOME, META_CTRL_ON);
        r.activity.onOptionsItemSelected(new RoboMenuItem(R.id.searchItem));
        EditText find = r.activity.findViewById(R.id.searchEditText), replace = r.activity.findViewById(R.id.replaceEditText);
        // Matching ignores case: "c(a)t" finds "Cat" at 0:0-3 first, then "cat" at 0:4-7.
        find.setText("c(a)t");
        r.click(R.id.searchButton);
        assertSelected(r, 0, 0, 3);
        r.click(R.id.searchButton);
        assertSelected(r, 0, 4, 7);
        // The backslash-1 is group 1, so the selected "cat" becomes "[a]".
        replace.setText("[\\1]");
        r.click(R.id.replaceButton);
        assertEquals("Cat [a]\ndog CAT", r.text());
        r.click(R.id.searchButton);
        assertSelected(r, 1, 4, 7);
        r.click(R.id.searchButton);
        assertSelected(r, 0, 0, 3); // wrapped to the top

        // Each match is replaced by "1", a newline, a tab, then the captured letter in its
        // original case. So "Cat" becomes "1\n\ta" and "CAT" becomes "1\n\tA".
        replace.setText("\\l1\\n\\t\\1");
        r.click(R.id.replaceAllButton);
        assertEquals("1\n\ta [a]\ndog 1\n\tA", r.text());
        // One Ctrl+Z undoes the whole Replace All, restoring the text from before it.
        r.key(KEYCODE_Z, META_CTRL_ON);
        assertEquals("Cat [a]\ndog CAT", r.text());

        find.setText("");
        r.click(R.id.searchButton);
        assertEquals(r.activity.getString(R.string.search_empty_string), ShadowToast.getTextOfLatestToast());
        // An unclosed group fails to compile, and the toast starts with the regex error text.
        find.setText("(");
        r.click(R.id.searchButton);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(r.activity.getString(R.string.search_error_re)));
        find.setText("zzz");
        r.click(R.id.searchButton);
        assertEquals(r.activity.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());

        // Case is folded beyond ASCII too, as by Android's regex.
        r.key(KEYCODE_MOVE_HOME, META_CTRL_ON).type("Кошка КОШКА кошка ").key(KEYCODE_MOVE_HOME, META_CTRL_ON);
        find.setText("кошка");
        r.click(R.id.searchButton);
        assertSelected(r, 0, 0, 5);
        replace.setText("x");
        r.click(R.id.replaceAllButton);
        // All three spellings are replaced, and the trailing spaces are kept between them.
        assertEquals("x x x Cat [a]\ndog CAT", r.text());
    }

    /** The match is selected: the anchor at its end, the cursor at its start. */
    private static void assertSelected(EditorRobot r, int line, int start, int end) {
        assertTrue(r.editor.isSelecting());
        assertEquals(line + ":" + start + "-" + line + ":" + end, r.editor.getCurrentLineNum() + ":" + r.editor.getCursorPos()
                + "-" + r.editor.getStartSelLine() + ":" + r.editor.getStartSelPos());
    }

}

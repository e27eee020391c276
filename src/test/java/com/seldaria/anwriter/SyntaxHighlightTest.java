/*
 * Drives the editor through EditorRobot, either opening a file by VIEW intent or typing text, and
 * checks its coloured blocks: each must cover a token's first occurrence exactly and carry the
 * colour DocumentSettings gives that token type under the document parser's syntax index. Tag
 * pairing is read back from the lines a drawn canvas recorded, and MatchRule is also called
 * directly.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import com.seldaria.anwriter.editview.EditRecord;

import syntax.MatchRule;

/** Documents get their tokens coloured by SyntaxParser and res/raw/syntax_*.json. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the canvas records the lines drawn
public class SyntaxHighlightTest {

    @Before
    public void consentAnswered() {
        // commit() writes at once rather than in the background, so the value is stored before the
        // test body runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gdpr_consent_dialog", true).commit();
    }

    @Test
    public void htmlAndJavaTokensGetTheirColoursAndTagsTheirPairs() throws Exception {
        EditorRobot html = open("page.html",
                "<div class=\"a\"><div>x</div></div><!-- note -->\n<p>&amp;</p>");
        assertColour(html, "<div", "tag");
        assertColour(html, "class", "attribute");
        assertColour(html, "\"a\"", "jString");
        assertColour(html, "<!-- note -->", "htmlComment");
        assertColour(html, "&amp;", "symbol");
        assertColour(html, "</p", "endTag");
        // the cursor on the outer <div boxes both its parts and the </div that closes it, not the inner one
        html.input();
        html.key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        // In the first line the outer <div spans columns 0-4, its closing > 14-15 and the outer
        // </div 27-32; the inner pair at 15-19 and 21-26 must not be boxed.
        assertEquals(Set.of("0-4", "14-15", "27-32"), boxedColumns(html, colour(html, "tag")));

        EditorRobot java = open("Hello.java",
                "/* c */ public class Hello {\n  String s = \"hi\"; // end\n}");
        assertColour(java, "public", "cKeyword");
        assertColour(java, "class", "cKeyword");
        assertColour(java, "\"hi\"", "cString");
        assertColour(java, "/* c */", "cComment");
        assertColour(java, "// end", "cCommentSingle");
    }

    @Test
    public void colouringFollowsTypingAndTheFileExtension() throws Exception {
        EditorRobot typed = EditorRobot.start(); // its new document is noname.html
        typed.type("<b>x</b> <!-- c");
        assertColour(typed, "<b", "tag");
        // The comment is never closed, yet its block must still run exactly from index 9 to the
        // end of the text at 15.
        assertColour(typed, "<!-- c", "htmlComment");

        assertColour(open("old.htm", "<i>x</i>"), "<i", "tag"); // extensions from syntax_html.json
        EditorRobot text = open("notes.txt", "<i> see http://a.b");
        // The colour comes from the table of whatever syntax the .txt document's parser chose.
        assertColour(text, "http://a.b", "attribute");
        assertEquals(1, text.editor.getBlocks().size()); // no tags in plain text
    }

    /** A greedy child rule that matches empty text at the very end of the source is taken there. */
    @Test
    public void greedyChildMatchesEmptyAtTheEnd() {
        MatchRule tag = new MatchRule("<", ">", "tag", "", "", 0, false, false, false);
        MatchRule blanks = new MatchRule("[ \\t]*", "", "blank", "", "", 1, false, true, false);
        tag.addChild(blanks);
        blanks.resetInput("<a ");
        // From index 3 to 3 of the three-character source only empty text is left, which [ \t]*
        // still matches, so the child itself must be returned.
        assertEquals(blanks, tag.findBestChild("<a ", 3, 3).rule);
    }

    /** Opens a file written to a temp folder as another app does (VIEW intent). */
    private static EditorRobot open(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        EditorRobot robot = EditorRobot.startAsIs(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // Fails early if the intent opened some other document than the written file.
        assertEquals(file.getPath(), robot.document().getPath());
        return robot;
    }

    private static int colour(EditorRobot robot, String tokenType) {
        DocumentSettings settings = EditorActivity.getDocumentManager();
        return settings.getTokenColors(robot.document().parser.syntaxIndex)[settings.getTokenTypes().get(tokenType)];
    }

    /** The span covering exactly the first occurrence of token has the colour of its token type. */
    private static void assertColour(EditorRobot robot, String token, String tokenType) {
        int start = robot.text().indexOf(token);
        EditRecord span = null;
        // If two blocks had the same bounds the last wins; a missing token gives index -1, so
        // nothing matches and assertNotNull fails.
        for (EditRecord b : robot.editor.getBlocks()) {
            if (b.getStart() == start && b.getEnd() == start + token.length()) span = b;
        }
        assertNotNull(token, span);
        assertEquals(token, colour(robot, tokenType), span.getColor());
        // An uncoloured block holding getNoValue() would pass the check above if the table held
        // that value too.
        assertNotEquals(token, EditorActivity.getDocumentManager().getNoValue(), span.getColor());
    }

    /** Draws the editor; returns the column spans of the boxes drawn in the given colour. */
    private static Set<String> boxedColumns(EditorRobot robot, int colour) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        robot.editor.draw(canvas);
        ShadowCanvas drawn = Shadows.shadowOf(canvas);
        float left = -1, charWidth = 0;
        Set<String> spans = new TreeSet<>();
        for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(i);
            // Vertical box sides have equal start and stop x and are skipped; top and bottom edges
            // give the same span, which the set keeps once.
            if (line.paint.getColor() != colour || line.startX == line.stopX) continue;
            if (left < 0) { // the first box drawn is the one under the cursor, "<div" at column 0
                left = line.startX;
                charWidth = (line.stopX - line.startX) / 4;
            }
            // Pixels become columns by the width of one of the four characters of <div; with left
            // 10 and width 8, a line from 122 to 130 gives 14-15.
            spans.add(Math.round((line.startX - left) / charWidth) + "-" + Math.round((line.stopX - left) / charWidth));
        }
        return spans;
    }
}

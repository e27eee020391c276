/*
 * Checks the button the editor draws near its lower right corner, which starts the HTML preview.
 * A.txt is opened through a view intent next to the new HTML document. The first tap cannot
 * preview the plain text, so a chooser lists only the HTML document; picking it starts the preview
 * and, because the static warning flag is set, a warning dialog. After switching to the HTML tab
 * and typing, a second tap previews that document directly, with the editor's text, codepage and
 * file base URL. A console message fed to the web view then appears in the console dialog.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.io.File;
import java.nio.file.Files;

/** The editor's preview button opens the HTML preview. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Test
    public void previewButtonShowsTheHtmlDocument() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.txt");
        Files.write(txt.toPath(), "plain".getBytes());
        // Committed synchronously so the flag is already stored when the editor activity starts
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gdpr_consent_dialog", true).commit();
        // A static field, so it keeps this value for every later test in the same process unless
        // reset.
        DocumentSettings.showPreviewWarning = true;
        // the new noname.html and a.txt (current) are open; no document is being previewed yet
        EditorRobot robot = EditorRobot.startAsIs(new Intent(Intent.ACTION_VIEW, Uri.fromFile(txt)));
        tapPreviewButton(robot);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        // Only the HTML document is offered; a.txt, though current, is not listed.
        assertEquals(1, items.getCount());
        assertEquals("noname.html", items.getItemAtPosition(0));
        items.performItemClick(null, 0, 0);
        WebView web = preview(robot).findViewById(R.id.previewhtmlWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.endsWith("/noname.html"));
        TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(robot.activity.getString(R.string.preview_warning), warning.getText().toString());

        // the html tab, edited: previewed at once, no warning this time; console messages listed
        ((ListView) robot.activity.findViewById(R.id.files_list)).performItemClick(null, 0, 0);
        robot.type("<p>hi</p>");
        tapPreviewButton(robot);
        PreviewHTMLActivityFree p = preview(robot);
        web = p.findViewById(R.id.previewhtmlWebView);
        LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("<p>hi</p>", data.data);
        assertEquals(robot.document().getCodepage(), data.encoding);
        assertEquals("file://" + robot.document().getPath(), data.baseUrl);
        // An empty fragment list is what the test takes as the warning not being shown a second
        // time.
        assertTrue(p.getSupportFragmentManager().getFragments().isEmpty());
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "x.js", 3, ConsoleMessage.MessageLevel.ERROR));
        RoboMenu menu = new RoboMenu(p);
        p.onCreateOptionsMenu(menu);
        p.onOptionsItemSelected(menu.findItem(R.id.console_item));
        EditorRobot.idle();
        Dialog console = ShadowDialog.getLatestDialog();
        assertEquals("Messages: 1", ((TextView) console.findViewById(R.id.webconsoleItems)).getText().toString());
        // Each entry is the message, a newline, then "line:" with the line number and " of:" with
        // the source name.
        assertEquals("boom\nline:3 of:x.js", ((ListView) console.findViewById(R.id.webconsoleListView)).getItemAtPosition(0));
    }

    /**
     * Taps 72 dp left of the editor's right edge and 24 dp above its bottom, scaled by screen
     * density. At density 2 on a 720 px wide editor this gives x = 720 - 144 = 576.
     */
    private static void tapPreviewButton(EditorRobot robot) {
        float dp = robot.activity.getResources().getDisplayMetrics().density;
        float x = robot.editor.getWidth() - 72 * dp, y = robot.editor.getHeight() - 24 * dp;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a single tap; both events are
        // needed.
        robot.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        robot.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        EditorRobot.idle();
    }

    /** Builds the preview screen the editor started (skipping the permission request). */
    private static PreviewHTMLActivityFree preview(EditorRobot robot) {
        IntentForResult open;
        // Skips started intents with no component. The assertNotNull fails the test if the queue
        // empties before the preview's explicit intent turns up.
        do {
            open = shadowOf(robot.activity).getNextStartedActivityForResult();
            assertNotNull(open);
        } while (open.intent.getComponent() == null);
        assertEquals(PreviewHTMLActivityFree.class.getName(), open.intent.getComponent().getClassName());
        // The editor is expected to start the preview with request code 4.
        assertEquals(4, open.requestCode);
        PreviewHTMLActivityFree p = Robolectric.buildActivity(PreviewHTMLActivityFree.class, open.intent).setup().get();
        EditorRobot.idle();
        return p;
    }
}

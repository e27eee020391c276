/*
 * Opens the help screen from the editor menu and walks all six asset pages forward and one back.
 * Along the way it checks the page counter, whether the arrow buttons are enabled and the URL the
 * WebView loaded last.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Help pages from assets, previous/next and the page count. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Test
    public void helpPagesTurn() throws Exception {
        EditorRobot robot = EditorRobot.start();
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.helpItem));
        // The help screen is started for a result; the test builds it from that intent after
        // checking its class.
        IntentForResult open = shadowOf(robot.activity).getNextStartedActivityForResult();
        assertEquals(HelpActivityFree.class.getName(), open.intent.getComponent().getClassName());
        HelpActivityFree help = Robolectric.buildActivity(HelpActivityFree.class, open.intent).setup().get();
        WebView web = help.findViewById(R.id.mainWebView);
        ImageButton prev = help.findViewById(R.id.prevHelpButton);
        ImageButton next = help.findViewById(R.id.nextHelpButton);
        TextView count = help.findViewById(R.id.pagesCountView);

        assertEquals("1/6", count.getText().toString());
        assertFalse(prev.isEnabled());
        assertEquals("file:///android_asset/help/editor.html", shadowOf(web).getLastLoadedUrl());
        // the pages' scripts get no access to other origins
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        for (int i = 0; i < 6; i++) {
            // each page is an asset
            help.getAssets().open(shadowOf(web).getLastLoadedUrl().substring(22)).close();
            // Six clicks from page 1: five reach page 6, and the sixth, with next disabled, must
            // leave the counter at 6/6.
            next.performClick();
        }
        assertEquals("6/6", count.getText().toString());
        assertFalse(next.isEnabled());
        assertEquals("file:///android_asset/help/preview.html", shadowOf(web).getLastLoadedUrl());
        prev.performClick();
        assertEquals("5/6", count.getText().toString());
        assertTrue(next.isEnabled() && prev.isEnabled());
        assertEquals("file:///android_asset/help/settings.html", shadowOf(web).getLastLoadedUrl());

        // The action bar's home item finishes the screen.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }
}

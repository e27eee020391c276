package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Open the current html file in a browser app. */
@RunWith(RobolectricTestRunner.class)
public class OpenInBrowserTest {
    @After
    public void restoreStrictMode() {
        // StrictMode's VM policy is process-wide, so the death penalty set during the test is
        // switched off before the next one.
        StrictMode.disableDeathOnFileUriExposure();
    }

    @Test
    public void savedHtmlGoesToTheBrowserThroughTheProvider() throws Exception {
        // page.html lives in the app's own files directory.
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.html");
        Files.write(page.toPath(), "<p>hi</p>".getBytes());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gdpr_consent_dialog", true).commit();
        // documents: the new noname.html and page.html (current)
        EditorRobot robot = EditorRobot.startAsIs(new Intent(Intent.ACTION_VIEW, Uri.fromFile(page)));
        // no browser installed: the message dialog
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openBrowserItem));
        // The title view of the androidx AlertDialog shows preview_message_head.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(robot.activity.getString(R.string.preview_message_head), title.getText().toString());
        // a browser is installed; as on a device with targetSdk >= 24, file:// URIs may not leave the app
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        filter.addDataType("text/html");
        // A package manager entry plus an html filter for the file and content schemes makes the
        // browser resolvable.
        shadowOf(robot.activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(robot.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        StrictMode.enableDeathOnFileUriExposure();
        // Drops intents started earlier, so getNextStartedActivity returns this click's chooser.
        shadowOf(robot.activity).clearNextStartedActivities();

        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openBrowserItem));
        Intent chooser = shadowOf(robot.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.seldaria.anwriter.provider", uri.getAuthority());
        assertEquals("text/html", view.getType());
        // The read grant lets the browser open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the provider serves a page that redirects to the saved file
        try (InputStream in = robot.activity.getContentResolver().openInputStream(uri)) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("url=file://" + page.getPath() + "\""));
        }

        // the new, unsaved document: only a message
        ((ListView) robot.activity.findViewById(R.id.files_list)).performItemClick(null, 0, 0);
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openBrowserItem));
        assertEquals(robot.activity.getString(R.string.browser_save), ShadowToast.getTextOfLatestToast());
    }
}

package com.seldaria.anwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Opening a local file, and opening one from another app. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    /** Builds the screen the activity started last for a result. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return nextController(from, cls).get();
    }

    /**
     * Takes the latest intent started for a result and checks that it targets cls. It then
     * creates, starts and resumes the activity and runs pending main-looper work.
     */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, started.intent).setup();
        EditorRobot.idle();
        return screen;
    }

    /** Hands the screen's result back to the activity that started it. */
    static void back(Activity from, Activity screen) {
        // The screen's own intent is the one its starter recorded, which lets Robolectric match
        // the result to that request.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        EditorRobot.idle();
    }

    /**
     * Clicks the row whose File has the given name, with no view, then idles; fails if no row
     * matches.
     */
    static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                EditorRobot.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The first view of the given class in the tree, e.g. the codepage spinner in the action bar. */
    static <T extends View> T find(View v, Class<T> cls) {
        // Searches depth-first in child order, so an outer match wins over its children; returns
        // null if the tree has none.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The codepage spinner in the screen's action bar. */
    static Spinner codepages(Activity screen) {
        // Searching inside the Toolbar first keeps any other Spinner in the window from being
        // found.
        return find(find(screen.getWindow().getDecorView(), Toolbar.class), Spinner.class);
    }

    @Test
    public void openLocalFileInChosenCodepage() throws Exception {
        EditorRobot robot = EditorRobot.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        dir.mkdirs();
        File old = new File(dir, "b.txt");
        Files.write(old.toPath(), "b".getBytes());
        // b.txt is made older than ru.txt, so sorting by date and sorting by name put different
        // files in the second row.
        old.setLastModified(1000000000000L);
        File file = new File(dir, "ru.txt");
        Files.write(file.toPath(), "Привет\r\nмир".getBytes("windows-1251"));
        int tabs = EditorActivity.getDocumentManager().getDocuments().size();

        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        FilesOpenActivityFree open = next(robot.activity, FilesOpenActivityFree.class);
        ListView list = open.findViewById(R.id.directoryListView);
        tap(list, "docs");
        open.onOptionsItemSelected(new RoboMenuItem(R.id.item_sort_date));
        // By date, the newer ru.txt comes before b.txt; by name, b.txt comes first.
        assertEquals("ru.txt", ((File) list.getItemAtPosition(1)).getName());
        open.onOptionsItemSelected(new RoboMenuItem(R.id.item_sort_name));
        assertEquals("b.txt", ((File) list.getItemAtPosition(1)).getName());
        tap(list, "ru.txt");
        back(robot.activity, open);
        assertEquals(file.getPath(), robot.document().getPath());
        // The first open uses the default codepage, UTF-8.
        assertEquals("UTF-8", robot.document().getCodepage());
        assertEquals(tabs + 1, EditorActivity.getDocumentManager().getDocuments().size());

        // Again in windows-1251, through "all files": the file is re-read into its tab in that codepage.
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        open = next(robot.activity, FilesOpenActivityFree.class);
        // The open screen comes back in the folder used last.
        assertEquals(dir.getCanonicalPath(), ((TextView) open.findViewById(R.id.pathView)).getText().toString());
        open.findViewById(R.id.allFilesButton).performClick();
        AllFilesActivityFree all = next(open, AllFilesActivityFree.class);
        pickCharset(all, codepages(all), "windows-1251");
        tap((ListView) all.findViewById(R.id.allFilesListView), "ru.txt");
        back(open, all);
        back(robot.activity, open);
        // Re-read in windows-1251 into the same tab, with the CRLF shown as a single newline.
        assertEquals("Привет\nмир", robot.text());
        assertEquals("windows-1251", robot.document().getCodepage());
        assertEquals(tabs + 1, EditorActivity.getDocumentManager().getDocuments().size());
        // Ctrl+S writes back byte for byte: the windows-1251 encoding and the CRLF ending are both
        // restored.
        robot.key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
        assertArrayEquals("Привет\r\nмир".getBytes("windows-1251"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileOverFourMegabytesIsRefused() throws Exception {
        EditorRobot robot = EditorRobot.start();
        File big = new File(Environment.getExternalStorageDirectory(), "big.txt");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 4000001 bytes, one past 4,000,000.
            raf.setLength(4000001);
        }
        int tabs = EditorActivity.getDocumentManager().getDocuments().size();
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        FilesOpenActivityFree open = next(robot.activity, FilesOpenActivityFree.class);
        tap((ListView) open.findViewById(R.id.directoryListView), "big.txt");
        back(robot.activity, open);
        // The refusal reaches the editor as a toast starting with open_error, and no tab is added.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(robot.activity.getString(R.string.open_error)));
        assertEquals(tabs, EditorActivity.getDocumentManager().getDocuments().size());
    }

    @Test
    public void openFromAnotherApp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "shared");
        dir.mkdirs();
        File file = new File(dir, "page.html");
        Files.write(file.toPath(), "<p>hi</p>".getBytes());
        // Marking the consent dialog as answered keeps it from showing over the editor.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("gdpr_consent_dialog", true).commit();

        EditorRobot robot = EditorRobot.startAsIs(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertEquals(file.getPath(), robot.document().getPath());
        assertEquals("<p>hi</p>", robot.text());

        // A URI from the app's FileProvider authority gives no file path, so only the file name is
        // checked.
        Uri uri = FileProvider.getUriForFile(robot.activity, "com.seldaria.anwriter.provider", file);
        robot = EditorRobot.startAsIs(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals("page.html", robot.document().getFileName());
        assertEquals("<p>hi</p>", robot.text());
    }

    /** Picks a charset through the spinner's last entry and the charset chooser. */
    static void pickCharset(Activity screen, Spinner spinner, String name) {
        spinner.setSelection(spinner.getCount() - 1);
        EditorRobot.idle();
        CpActivityFree cp = next(screen, CpActivityFree.class);
        ListView charsets = cp.findViewById(R.id.codepageListView);
        for (int i = 0; i < charsets.getCount(); i++) {
            if (charsets.getItemAtPosition(i).equals(name)) charsets.performItemClick(null, i, i);
        }
        back(screen, cp);
        // The spinner shows the picked charset once the chooser's result is back.
        assertEquals(name, spinner.getSelectedItem());
    }
}

package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** J8 open a local file, J9 open from another app. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    /** Builds the screen the activity started last for a result. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, started.intent).setup().get();
        EditorRobot.idle();
        return screen;
    }

    /** Hands the screen's result back to the activity that started it. */
    static void back(Activity from, Activity screen) {
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        EditorRobot.idle();
    }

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

    static Spinner spinner(android.view.View v) {
        if (v instanceof Spinner) return (Spinner) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Spinner s = spinner(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /** Spinners select as on a device: the listener hears changes only, after layout. */
    @org.junit.Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @org.junit.After
    public void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void openLocalFileInChosenCodepage() throws Exception {
        EditorRobot robot = EditorRobot.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        dir.mkdirs();
        File old = new File(dir, "b.txt");
        Files.write(old.toPath(), "b".getBytes());
        old.setLastModified(1000000000000L);
        File file = new File(dir, "ru.txt");
        Files.write(file.toPath(), "Привет\r\nмир".getBytes("windows-1251"));
        int tabs = EditorActivity.getDocumentManager().getDocuments().size();

        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        FilesOpenActivityFree open = next(robot.activity, FilesOpenActivityFree.class);
        ListView list = open.findViewById(R.id.directoryListView);
        tap(list, "docs");
        open.onOptionsItemSelected(new RoboMenuItem(R.id.item_sort_date));
        assertEquals("ru.txt", ((File) list.getItemAtPosition(1)).getName());
        open.onOptionsItemSelected(new RoboMenuItem(R.id.item_sort_name));
        assertEquals("b.txt", ((File) list.getItemAtPosition(1)).getName());
        Spinner spinner = spinner(open.getWindow().getDecorView());
        pickCharset(open, spinner, "windows-1251");
        tap(list, "ru.txt");
        back(robot.activity, open);
        assertEquals("Привет\nмир", robot.text());
        assertEquals(file.getPath(), robot.document().getPath());
        assertEquals(tabs + 1, EditorActivity.getDocumentManager().getDocuments().size());

        // Again, through "all files": the changed file is re-read into its tab.
        Files.write(file.toPath(), "again".getBytes("windows-1251"));
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.openItem));
        open = next(robot.activity, FilesOpenActivityFree.class);
        open.findViewById(R.id.allFilesButton).performClick();
        AllFilesActivityFree all = next(open, AllFilesActivityFree.class);
        tap((ListView) all.findViewById(R.id.allFilesListView), "ru.txt");
        back(open, all);
        back(robot.activity, open);
        assertEquals("again", robot.text());
        assertEquals(tabs + 1, EditorActivity.getDocumentManager().getDocuments().size());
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
        assertEquals(name, spinner.getSelectedItem());
    }
}

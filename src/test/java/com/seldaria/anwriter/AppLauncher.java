/*
 * Starts the main activity inside Robolectric, either from a plain launcher intent or, when the
 * file property names a path, from a view intent for that file's absolute URI. After setup it
 * drains the main looper and prints the component, every open document with its codepage and up to
 * five lines of the current document. It then draws the decor view into a bitmap and saves it as
 * target/start.png. The AsyncTask executor override has to come before the activity is built, so
 * that the parser's work finishes during setup.
 */
package com.seldaria.anwriter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.editor.Document;

/**
 * Not a test (surefire does not pick it up by name): the body of the start command. Launches
 * MainActivityFree as a phone's launcher does (or with ACTION_VIEW on -Dfile=PATH), prints the open
 * documents and the first lines of the current one, and writes a PNG of the window (drawn by the
 * native graphics that the start command asks for where Robolectric has them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // An empty default means the property is not set, and that selects the launcher intent.
        String file = System.getProperty("file", "");
        Intent intent = file.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        // the syntax parser's AsyncTask runs in place, so the picture shows its colours
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (ActivityController<MainActivityFree> controller =
                Robolectric.buildActivity(MainActivityFree.class, intent).setup()) {
            // Runs the messages posted during setup, so the documents and view state are final
            // before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            MainActivityFree activity = controller.get();
            System.out.println("started " + activity.getComponentName().flattenToShortString());
            for (Document doc : activity.getOpenDocuments()) {
                System.out.println("document " + doc.getPath() + " [" + doc.getCodepage() + "]");
            }
            Document current = EditorActivity.getDocumentManager().getCurrentDocument();
            System.out.println("current " + current.getPath() + ":");
            // The -1 limit keeps trailing empty strings, so a text that ends in a newline still
            // shows its last, empty line.
            String[] lines = current.getText().split("\n", -1);
            for (int i = 0; i < Math.min(5, lines.length); i++) {
                System.out.println("  " + lines[i]);
            }
            android.view.View root = activity.getWindow().getDecorView();
            // Setup has already laid out the decor view, so its width and height are the window
            // size that the qualifiers set.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the file lands in that directory's
            // target folder.
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + png);
        }
    }
}

package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.editor.FileListAdapter;
import app.editor.FtpBrowserActivity;

/** FTP open, FTP save and the remembered FTP login, against Apache FtpServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    /**
     * Both the server files and the expected text use windows-1251, the codepage the tests pick,
     * so decoding in any other charset fails the text comparisons.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");
    /**
     * Deleted after each test, so every test starts with an empty FTP home.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private int port;
    private File home;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real one is read from the listener once the
        // server has started.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        BaseUser user = new BaseUser();
        user.setName("ann");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user create directories and upload, which the save test needs.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = listener.getPort();
        // Otherwise static login state left by an earlier test would prefill the dialog.
        forgetLogin();
    }

    /** A new process starts with the login fields' first values. */
    private static void forgetLogin() {
        // Clears host, user and password and puts the path back at the root. After this, any value
        // the login dialog still shows must come from storage the app wrote, not from these
        // fields.
        FtpBrowserActivity.host = FtpBrowserActivity.user = FtpBrowserActivity.password = "";
        FtpBrowserActivity.currentPath = FtpBrowserActivity.rootPath = "/";
        FtpBrowserActivity.port = 21;
        FtpBrowserActivity.storeCredentials = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Login, enter a subfolder, pick a file: it opens in a new tab decoded in the chosen codepage. */
    @Test
    public void opensFileFromSubfolderInChosenCodepage() throws Exception {
        new File(home, "docs").mkdir();
        Files.write(new File(home, "docs/note.txt").toPath(), "Привет, мир\nвторая".getBytes(CP1251));
        EditorRobot robot = EditorRobot.start();
        int tabs = EditorActivity.getDocumentManager().getDocuments().size();
        Activity ftp = openScreen(robot, R.id.openFTPitem);
        login(ftp, "127.0.0.1", port, "ann", "secret", false);
        chooseCodepage(ftp, "windows-1251");
        enter(ftp, "docs");
        assertEquals("/docs", ((TextView) ftp.findViewById(R.id.ftp_path_view)).getText().toString());

        // An entry whose date the listing parser could not read: sorted by date it comes last, and its row has no date.
        ListAdapter byName = list(ftp).getAdapter();
        // Switching the sort reloads the listing; waiting for a new adapter and a visible list
        // means the reload has finished.
        ftp.onOptionsItemSelected(new RoboMenuItem(R.id.item_sort_date));
        waitFor(() -> list(ftp).getAdapter() != byName && list(ftp).getVisibility() == View.VISIBLE);
        // A bare FTPFile has no timestamp, the same as an entry whose date could not be parsed.
        FTPFile undated = new FTPFile();
        undated.setName("undated.txt");
        // Sorted against the first listed entry, the undated one lands at index 1, so the app's
        // comparator puts a missing date after a real one.
        FTPFile[] entries = {undated, (FTPFile) list(ftp).getAdapter().getItem(0)};
        Arrays.sort(entries, new FtpBrowserActivity.FileEntryComparator());
        assertEquals("undated.txt", entries[1].getName());
        // Row 1 of an adapter over these two entries is the undated one, and its date view is
        // expected to be empty.
        View row = new FileListAdapter(ftp, entries).getView(1, null, list(ftp));
        assertEquals("", ((TextView) row.findViewById(R.id.fileDateView)).getText().toString());
        ListAdapter byDate = list(ftp).getAdapter();
        // Name order is restored before the file is picked.
        ftp.onOptionsItemSelected(new RoboMenuItem(R.id.item_sort_name));
        waitFor(() -> list(ftp).getAdapter() != byDate && list(ftp).getVisibility() == View.VISIBLE);

        tap(ftp, "note.txt");
        // Picking a file fetches it on a worker thread and then finishes the screen, so waiting
        // for isFinishing waits for that work.
        waitFor(ftp::isFinishing);
        // The editor receives the result and opens the file in one new tab, decoded with the
        // codepage chosen before picking.
        returnResult(robot, ftp);
        assertEquals(tabs + 1, EditorActivity.getDocumentManager().getDocuments().size());
        assertTrue(robot.document().getPath().endsWith("note.txt"));
        assertEquals("windows-1251", robot.document().getCodepage());
        assertEquals("Привет, мир\nвторая", robot.text());
    }

    /** A directory made through the menu, the document uploaded into it in the chosen codepage; overwrite asks. */
    @Test
    public void savesDocumentIntoNewDirectoryAndAsksBeforeOverwrite() throws Exception {
        EditorRobot robot = EditorRobot.start();
        robot.type("Привет\nмир");
        Activity ftp = openScreen(robot, R.id.saveFTPitem);
        login(ftp, "127.0.0.1", port, "ann", "secret", false);
        chooseCodepage(ftp, "windows-1251");
        // The menu item shows a name dialog; confirming it creates the directory on the server and
        // reloads the listing, hence the wait for a new adapter.
        ftp.onOptionsItemSelected(new RoboMenuItem(R.id.newDirectory));
        androidx.appcompat.app.AlertDialog ask = latestDialog();
        OpenFileTest.find(ask.getWindow().getDecorView(), EditText.class).setText("docs");
        ListAdapter before = list(ftp).getAdapter();
        EditorRobot.press(ask, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list(ftp).getAdapter() != before);
        enter(ftp, "docs");
        save(ftp, "note.txt");
        // The upload runs in the background and ends with a message dialog, which differs from the
        // directory dialog once it appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        EditorRobot.press(latestDialog(), DialogInterface.BUTTON_POSITIVE); // "written"
        // Confirming that message finishes the screen, and the server file decodes from
        // windows-1251 to the typed text.
        assertTrue(ftp.isFinishing());
        File saved = new File(home, "docs/note.txt");
        assertEquals("Привет\nмир", new String(Files.readAllBytes(saved.toPath()), CP1251));
        returnResult(robot, ftp);

        // One more character makes the second upload distinguishable from the first.
        robot.type("!");
        Activity again = openScreen(robot, R.id.saveFTPitem);
        // No restart happened, so the static fields still hold the login and the last directory.
        connect(again); // the login is filled in from the last time, in the last directory
        chooseCodepage(again, "windows-1251");
        assertEquals("/docs", ((TextView) again.findViewById(R.id.ftp_path_view)).getText().toString());
        // The file exists now, so saving asks before overwriting; BUTTON_NEGATIVE declines.
        save(again, "note.txt");
        EditorRobot.press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        androidx.appcompat.app.AlertDialog declined = latestDialog();
        EditText name = again.findViewById(R.id.file_edit);
        // Enter in the name field takes the same path as the save button.
        name.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNotSame(declined, latestDialog()); // Enter asks as well
        EditorRobot.press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        save(again, "note.txt");
        androidx.appcompat.app.AlertDialog overwrite = latestDialog();
        // Until the overwrite is confirmed, the server file still holds the first upload.
        assertEquals("Привет\nмир", new String(Files.readAllBytes(saved.toPath()), CP1251));
        EditorRobot.press(overwrite, DialogInterface.BUTTON_POSITIVE);
        // The overwrite ends with a new dialog; only then is the upload complete, and the file
        // holds the extra "!".
        waitFor(() -> ShadowDialog.getLatestDialog() != overwrite);
        assertEquals("Привет\nмир!", new String(Files.readAllBytes(saved.toPath()), CP1251));
    }

    /** A wrong password or no server gives a message and the login dialog again; cancel returns to the editor. */
    @Test
    public void failedLoginAsksAgainAndCancelReturns() throws Exception {
        EditorRobot robot = EditorRobot.start();
        int tabs = EditorActivity.getDocumentManager().getDocuments().size();
        Activity ftp = openScreen(robot, R.id.openFTPitem);
        AlertDialog first = loginDialog(ftp);
        login(ftp, "127.0.0.1", port, "ann", "wrong", false);
        // A rejected password shows ftp_error_login and a fresh login dialog that keeps the user
        // name and clears the password.
        assertEquals(ftp.getString(R.string.ftp_error_login), ShadowToast.getTextOfLatestToast());
        AlertDialog again = loginDialog(ftp);
        assertTrue(again != first && again.isShowing());
        assertEquals("ann", ((TextView) again.findViewById(R.id.ftpUserField)).getText().toString());
        assertEquals("", ((TextView) again.findViewById(R.id.ftpPassField)).getText().toString());

        int closedPort;
        // Binding port 0 and then closing the socket gives a port that nothing listens on, so the
        // connection is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // connect stops waiting as soon as any toast exists, so the earlier toast is cleared
        // first; otherwise the wait would end at once.
        ShadowToast.reset();
        login(ftp, "127.0.0.1", closedPort, "ann", "secret", false);
        assertEquals("Cannot connect to 127.0.0.1", ShadowToast.getTextOfLatestToast());
        assertTrue(loginDialog(ftp) != again && loginDialog(ftp).isShowing());

        // Cancelling the login finishes the screen with ftp_login_cancelled, and the editor gains
        // no document.
        EditorRobot.press(loginDialog(ftp), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ftp.isFinishing());
        assertEquals(ftp.getString(R.string.ftp_login_cancelled), ShadowToast.getTextOfLatestToast());
        returnResult(robot, ftp);
        assertEquals(tabs, EditorActivity.getDocumentManager().getDocuments().size());
    }

    /** With "remember login" checked the login is filled in again after a restart; unchecked it is forgotten. */
    @Test
    public void rememberedLoginComesBackAfterRestart() throws Exception {
        new File(home, "upload").mkdir();
        EditorRobot robot = EditorRobot.start();
        Activity ftp = openScreen(robot, R.id.openFTPitem);
        ((TextView) loginDialog(ftp).findViewById(R.id.ftpDirField)).setText("/upload");
        // store = true asks the app to remember the login.
        login(ftp, "127.0.0.1", port, "ann", "secret", true);
        back(robot, ftp);

        // restart clears the static fields, so what the next dialog shows must come from what the
        // app stored.
        robot = restart(robot);
        ftp = openScreen(robot, R.id.openFTPitem);
        AlertDialog dialog = loginDialog(ftp);
        assertEquals("127.0.0.1", ((TextView) dialog.findViewById(R.id.ftpHostField)).getText().toString());
        assertEquals(String.valueOf(port), ((TextView) dialog.findViewById(R.id.ftpPortField)).getText().toString());
        assertEquals("ann", ((TextView) dialog.findViewById(R.id.ftpUserField)).getText().toString());
        assertEquals("secret", ((TextView) dialog.findViewById(R.id.ftpPassField)).getText().toString());
        assertEquals("/upload", ((TextView) dialog.findViewById(R.id.ftpDirField)).getText().toString());
        CheckBox store = dialog.findViewById(R.id.ftpStoreCheckBox);
        assertTrue(store.isChecked());
        // Unchecked before connecting; the last restart then expects an empty host field.
        store.setChecked(false);
        connect(ftp);
        assertEquals(View.VISIBLE, list(ftp).getVisibility());
        back(robot, ftp);

        robot = restart(robot);
        ftp = openScreen(robot, R.id.openFTPitem);
        assertEquals("", ((TextView) loginDialog(ftp).findViewById(R.id.ftpHostField)).getText().toString());
    }

    // --- user steps ---

    private Intent started;
    private ActivityController<? extends Activity> screenController;

    /**
     * The editor starts the screen for a result, and the test builds that activity itself from the
     * recorded intent. The intent is kept for returnResult and the controller for chooseCodepage;
     * a class that cannot be loaded fails the test.
     */
    private Activity openScreen(EditorRobot robot, int menuId) {
        robot.activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        started = shadowOf(robot.activity).getNextStartedActivityForResult().intent;
        try {
            screenController = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        robot.controller.pause().stop(); // the screen covers the editor
        return screenController.get();
    }

    /** The app is closed and started again. */
    private static EditorRobot restart(EditorRobot robot) {
        // Destroys the editor, resets the static login and starts a new editor.
        robot.controller.pause().stop().destroy();
        forgetLogin();
        return EditorRobot.start();
    }

    /** The action bar's home button leaves the screen. */
    private void back(EditorRobot robot, Activity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        returnResult(robot, screen);
    }

    /**
     * Follows the platform order for returning to an activity: onRestart and onStart, then the
     * result for the intent openScreen recorded, then onResume, then pending main-looper work.
     */
    private void returnResult(EditorRobot robot, Activity screen) {
        robot.controller.restart();
        shadowOf(robot.activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        robot.controller.resume();
        EditorRobot.idle();
    }

    /** The codepage spinner's last entry opens the charset chooser; its answer comes back. */
    private void chooseCodepage(Activity screen, String charset) {
        // The spinner's last entry starts the charset chooser for a result. Instead of building
        // that screen, the screen is cycled through pause, stop and restart as a covering activity
        // would cause. The answer is then delivered directly in the "codepage" extra.
        Spinner spinner = OpenFileTest.find(screen.getWindow().getDecorView(), Spinner.class);
        spinner.setSelection(spinner.getCount() - 1);
        EditorRobot.idle();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        screenController.pause().stop().restart();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("codepage", charset));
        screenController.resume();
    }

    private static androidx.appcompat.app.AlertDialog latestDialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Enters a file name and presses save; idle runs what the click posted, but a background
     * upload still needs a waitFor afterwards.
     */
    private void save(Activity screen, String name) {
        ((EditText) screen.findViewById(R.id.file_edit)).setText(name);
        screen.findViewById(R.id.saveButton).performClick();
        EditorRobot.idle();
    }

    /**
     * Confirms the login dialog as filled in, then waits until the listing changes (connected) or
     * any toast appears (failed).
     */
    private void connect(Activity screen) {
        ListAdapter before = list(screen).getAdapter();
        EditorRobot.press(loginDialog(screen), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list(screen).getAdapter() != before || ShadowToast.getLatestToast() != null);
    }

    /**
     * The login dialog is a framework DialogFragment tagged "login", hence getFragmentManager
     * rather than the support one, and the framework AlertDialog type.
     */
    private AlertDialog loginDialog(Activity screen) {
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager().findFragmentByTag("login");
        return (AlertDialog) fragment.getDialog();
    }

    private void login(Activity screen, String host, int port, String user, String pass, boolean store) {
        AlertDialog dialog = loginDialog(screen);
        ((TextView) dialog.findViewById(R.id.ftpHostField)).setText(host);
        ((TextView) dialog.findViewById(R.id.ftpPortField)).setText(String.valueOf(port));
        ((TextView) dialog.findViewById(R.id.ftpUserField)).setText(user);
        ((TextView) dialog.findViewById(R.id.ftpPassField)).setText(pass);
        ((CheckBox) dialog.findViewById(R.id.ftpStoreCheckBox)).setChecked(store);
        connect(screen);
    }

    /**
     * Taps a directory and waits until its listing replaces the current one and is shown.
     */
    private void enter(Activity screen, String dir) {
        ListAdapter before = list(screen).getAdapter();
        tap(screen, dir);
        waitFor(() -> list(screen).getAdapter() != before && list(screen).getVisibility() == View.VISIBLE);
    }

    /**
     * Finds the entry by name among the adapter's FTPFile items and clicks its position with no
     * view; a name not listed fails the test.
     */
    private void tap(Activity screen, String name) {
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FTPFile) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.directoryListView);
    }

    /** The FTP work runs on threads and answers through the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        // Polls for at most 10000 ms. The condition is checked first, then every 50 ms, and the
        // main looper is idled each time so results posted from worker threads run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

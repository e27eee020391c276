/*
 * Opens the settings screen from the editor's menu and drives it by hand: the codepage spinner's
 * last entry starts the charset chooser, whose pick is relayed back. It also changes line end,
 * monospace, simple keyboard and font size. A font size above the maximum is refused on pause,
 * with a toast and no change. Leaving with Back still applies and stores everything. The test
 * reads the values from the activity preferences and the editor's paint, and finally opens a new
 * document that takes the chosen codepage and CRLF.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextPaint;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Settings from the editor's menu, stored and applied on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        EditorRobot robot = EditorRobot.start();
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.settingsItem));
        IntentForResult open = shadowOf(robot.activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivityFree.class.getName(), open.intent.getComponent().getClassName());
        // The editor is expected to start settings with request code 3.
        assertEquals(3, open.requestCode);

        ActivityController<SettingsActivityFree> sc = Robolectric.buildActivity(SettingsActivityFree.class, open.intent).setup();
        SettingsActivityFree s = sc.get();
        EditText size = s.findViewById(R.id.settingsFontSizeEditText);
        Spinner cp = s.findViewById(R.id.settingsCodepageSpinner);
        // the last codepage entry opens the charset chooser
        cp.setSelection(cp.getCount() - 1);
        EditorRobot.idle();
        IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(CpActivityFree.class.getName(), pick.intent.getComponent().getClassName());
        CpActivityFree chooser = Robolectric.buildActivity(CpActivityFree.class, pick.intent).setup().get();
        ListView list = chooser.findViewById(R.id.codepageListView);
        // The chooser rows are expected in the order of the sorted charset map, so windows-1251's
        // index there is the row clicked.
        int at = Arrays.asList(java.nio.charset.Charset.availableCharsets().keySet().toArray()).indexOf("windows-1251");
        list.performItemClick(null, at, at);
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are relayed to the settings screen by hand, as
        // nothing delivers them automatically here.
        shadowOf(s).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("windows-1251", cp.getSelectedItem());

        ((Spinner) s.findViewById(R.id.settingsLineEndSpinner)).setSelection(1);
        EditorRobot.idle();
        CheckBox mono = s.findViewById(R.id.settingsMonotypeCheckBox);
        mono.setChecked(!mono.isChecked());
        CheckBox kbd = s.findViewById(R.id.settingsSimpleKBDCheckBox);
        kbd.setChecked(!kbd.isChecked());
        int oldSize = EditorActivity.getDocumentManager().getFontSize();
        size.setText("51");
        // Pausing applies the settings. Size 51 is above the maximum of 50, so a toast is shown
        // and the font size stays as it was; the screen is then resumed and given a valid size.
        sc.pause();
        assertEquals("Font size out of range. Min: 7 Wrong font size! Max: 50", ShadowToast.getTextOfLatestToast());
        assertEquals(oldSize, EditorActivity.getDocumentManager().getFontSize());
        sc.resume();
        size.setText("30");
        s.onBackPressed();
        sc.pause().stop().destroy();
        shadowOf(robot.activity).receiveResult(open.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // Back leaves a cancelled result, so the settings reach the editor through storage and the
        // shared document manager, not through the result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());

        // applied to the editor and stored
        java.lang.reflect.Field f = com.seldaria.anwriter.editview.SyntaxEditText.class.getDeclaredField("paint");
        f.setAccessible(true);
        float density = robot.activity.getResources().getDisplayMetrics().density;
        // The size is 30 dp converted to pixels and rounded: at density 1.5, 30 × 1.5 + 0.5 =
        // 45.5, which truncates to 45.
        assertEquals((int) (30 * density + 0.5f), ((TextPaint) f.get(robot.editor)).getTextSize(), 0.01);
        SharedPreferences p = robot.activity.getPreferences(0);
        assertEquals(30, p.getInt(DocumentSettings.KEY_FONT_SIZE, 0));
        assertEquals("windows-1251", p.getString(DocumentSettings.KEY_DEFAULT_CP, ""));
        assertTrue(p.getString(DocumentSettings.KEY_CHARSETS, "").startsWith("windows-1251"));
        assertEquals(1, p.getInt(DocumentSettings.KEY_LINE_BREAK, 0));
        // The default passed in is the opposite of the expected value, so a missing key fails
        // rather than passing by chance.
        assertEquals(mono.isChecked(), p.getBoolean(DocumentSettings.KEY_MONO_SUPPORT, !mono.isChecked()));
        assertEquals(kbd.isChecked(), p.getBoolean(DocumentSettings.KEY_DUMMY_KEYBOARD, !kbd.isChecked()));
        robot.activity.onOptionsItemSelected(new RoboMenuItem(R.id.newItem));
        assertEquals("windows-1251", robot.document().getCodepage());
        // A new document takes the stored default codepage and the CRLF line break.
        assertEquals("\r\n", robot.document().lineBreak);
    }
}

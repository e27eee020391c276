/*
 * Edits editor settings held by the shared document manager: font size, codepage, line break,
 * monospace support and the simple keyboard. The codepage spinner lists recently used codepages
 * with the current one first and ends with an action entry that opens a charset chooser; each
 * change reorders the array, rebuilds the adapter and saves every name except that entry. Spinner
 * and checkbox changes are written at once, while the font size is parsed and checked only in
 * onPause. Subclasses must set layoutId in onBeforeSetup, since onCreate inflates it before any
 * view lookup.
 */
package app.editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.seldaria.anwriter.DocumentSettings;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;

import java.util.Arrays;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
	private EditText fontSizeEdit;
	private Spinner codepageSpinner;
	/**
	 * Recent codepage names with the current one at index 0; the last slot is always an action
	 * label, not a codepage.
	 */
	private String[] codepages=new String[0];
	private Spinner lineEndSpinner;
	private CheckBox monotypeCheckBox;
	private CheckBox simpleKeyboardCheckBox;
	protected int layoutId;
	// set when the codepage adapter is replaced, so the resulting selection event is skipped
	private boolean ignoreNextSelection=false;
	
	/**
	 * Request code 1 is what onActivityResult checks to recognise the chooser's reply.
	 */
	protected void openCharsetPicker()
	{
		Intent intent = new Intent(SettingsActivity.this, CharsetChooserActivity.class);
		startActivityForResult(intent, 1);
	}
	
	protected void onAfterSetup()
	{
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        // Cancelling leaves the spinner on the action entry, so it is moved back to index 0, which
        // also re-fires the selection handler for the first codepage.
        if (requestCode == 1 && resultCode == RESULT_CANCELED)
		{   
			Spinner spinner=(Spinner) findViewById(R.id.settingsCodepageSpinner);
			spinner.setSelection(0);
			return;
        }
		else
		{
			if (requestCode == 1)
			{			
				// A missing result intent or an empty codepage leaves the list unchanged.
				if (intent==null) return;
				String value=intent.getStringExtra(DocumentSettings.KEY_CODEPAGE);
				Spinner spinner=(Spinner) findViewById(R.id.settingsCodepageSpinner);
				if (value != null && !value.equals(""))
				{
					boolean found=false;
					int i=0;
					for (;i < codepages.length;i++)
					{
						if (value.equals(codepages[i]))
						{
							found = true;
							break;
						}
					}
					// move the chosen codepage to the front of the list
					if (found)
					{
						// Shifting the earlier entries up one place keeps recent-use order, e.g.
						// [A, B, C, label] with C chosen becomes [C, A, B, label].
						if (i != 0)
						{
							String s=codepages[i];
							for (;i>0;i--)
							{
								codepages[i]=codepages[i - 1];
							}
							codepages[0] = s;
						}
					} else
					{
						int count= codepages.length;
						// Below 6 entries the array grows by one with the new codepage first, e.g.
						// [A, B, label] plus D gives [D, A, B, label]; at most 5 codepages and the
						// label are kept.
						if (count < 6)
						{
							String[] newCodepages=new String[codepages.length + 1];
							newCodepages[0] = value;
							for (int j=0;j < codepages.length;j++)
							{
								newCodepages[j + 1] = codepages[j];
							}
							codepages = newCodepages;
						}
						else
						{
							// list is full: drop the oldest codepage, keep the last entry
							for (int j=count - 2;j > 0;j--)
							{
								// With 6 entries, [A, B, C, D, E, label] plus F becomes [F, A, B,
								// C, D, label].
								codepages[j] = codepages[j - 1];
							}
							codepages[0] = value;
						}
					}
					// A fresh adapter is needed because the array may have been replaced; the
					// saved names drop the trailing label before the chosen value becomes the
					// charset.
					ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codepages);
					spinner.setAdapter(adapter);
					spinner.setSelection(0);
					EditorActivity.getDocumentManager().setCharsetNames(Arrays.copyOf(codepages, codepages.length - 1));
					EditorActivity.getDocumentManager().setCharset(value);
				}
				else return;
			}
        }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	protected void onBeforeSetup()
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		onBeforeSetup();
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
		fontSizeEdit = (EditText) findViewById(R.id.settingsFontSizeEditText);
		fontSizeEdit.setText(String.valueOf(EditorActivity.getDocumentManager().getFontSize()));
		codepageSpinner = (Spinner) findViewById(R.id.settingsCodepageSpinner);
		monotypeCheckBox = (CheckBox) findViewById(R.id.settingsMonotypeCheckBox);
		simpleKeyboardCheckBox = (CheckBox) findViewById(R.id.settingsSimpleKBDCheckBox);
		ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null) 
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Saved names get the add-codepage label appended; with none saved, the list holds the
		// current charset and a select-charset label, so the last index is always the action
		// entry.
		String[] savedNames=EditorActivity.getDocumentManager().getCharsetNames();
		if (savedNames != null && savedNames.length > 0)
		{
			codepages = new String[savedNames.length + 1];
			for (int i=0;i < savedNames.length;i++)
			{
				codepages[i] = savedNames[i];
			}
			codepages[codepages.length - 1] = getString(R.string.add_codepage);
		}
		else
		{
			codepages = new String[2];
			codepages[0] = EditorActivity.getDocumentManager().getCharset();
			codepages[1] = getString(R.string.select_charset);
		}

		ArrayAdapter<String> codepageAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codepages);

		codepageSpinner.setAdapter(codepageAdapter);
		codepageSpinner.setOnItemSelectedListener(this);

		ArrayAdapter<String> lineBreakAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, EditorActivity.getDocumentManager().getEscapedLineBreaks());

		lineEndSpinner =(Spinner) findViewById(R.id.settingsLineEndSpinner);
		lineEndSpinner.setAdapter(lineBreakAdapter);
		// Index 1 is chosen only when the current line break equals the second known one; anything
		// else shows index 0.
		if (EditorActivity.getDocumentManager().getLineBreaks().length > 1 && EditorActivity.getDocumentManager().getLineBreak().equals(EditorActivity.getDocumentManager().getLineBreaks()[1]))
			lineEndSpinner.setSelection(1);
		else
			lineEndSpinner.setSelection(0);
		lineEndSpinner.setOnItemSelectedListener(this);

		if (EditorActivity.getDocumentManager().monoSupport)
		{
			monotypeCheckBox.setChecked(true);
		}
		else
		{
			monotypeCheckBox.setChecked(false);
		}
		monotypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Each checkbox writes straight to the manager's public field, so the change
					// applies without waiting for onPause.
					if (monotypeCheckBox.isChecked())
						EditorActivity.getDocumentManager().monoSupport = true;
					else
						EditorActivity.getDocumentManager().monoSupport = false;
				}
			});
		if (EditorActivity.getDocumentManager().dummyKeyboard)
		{
			simpleKeyboardCheckBox.setChecked(true);
		}
		else
		{
			simpleKeyboardCheckBox.setChecked(false);
		}
		simpleKeyboardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (simpleKeyboardCheckBox.isChecked())
						EditorActivity.getDocumentManager().dummyKeyboard = true;
					else
						EditorActivity.getDocumentManager().dummyKeyboard = false;
				}
			});
			onAfterSetup();
        
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id)
	{
		if (parent.getId() == R.id.settingsCodepageSpinner)
		{
			// Consuming the flag means only the single event from the rebuilt adapter is skipped;
			// later real selections are handled.
			if (ignoreNextSelection)
			{
				ignoreNextSelection = false;
				return;
			}
			// The last entry is the action label, so it opens the chooser instead of becoming the
			// charset.
			if (position == codepages.length - 1)
			{
				openCharsetPicker();
			}
			else
			{
				// Moving the pick to the front keeps index 0 as the current codepage, e.g. picking
				// B in [A, B, C, label] gives [B, A, C, label].
				if (position > 0)
				{
					String s=codepages[position];
					for (int i=position;i > 0;i--)
					{
						codepages[i] = codepages[i - 1];
					}
					codepages[0] = s;
					Spinner spinner=(Spinner) findViewById(R.id.settingsCodepageSpinner);
					ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codepages);
					ignoreNextSelection = true;
					spinner.setAdapter(adapter);
					spinner.setSelection(0);
				}
				// Also runs for index 0, re-saving the current charset and the names without the
				// label.
				EditorActivity.getDocumentManager().setCharset(codepages[0]);
				EditorActivity.getDocumentManager().setCharsetNames(Arrays.copyOf(codepages, codepages.length - 1));
			}
		}
		else if (parent.getId() == R.id.settingsLineEndSpinner)
		{
			// Positions map directly onto getLineBreaks(); a position past its end is reported
			// instead of applied.
			if (position < EditorActivity.getDocumentManager().getLineBreaks().length)
			{
				EditorActivity.getDocumentManager().setLineBreak(EditorActivity.getDocumentManager().getLineBreaks()[position]);
			}
			else
			{
				if (EditorActivity.getDocumentManager().debugEnabled)
					ErrorLogger.getInstance().log("Error! Not existent line break is selected!");
				Toast.makeText(this, "Error! Not existent line break is selected!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
        {
            Intent res=new Intent();
            setResult(RESULT_CANCELED, res);
            finish();
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		try
		{
			int fontSize=Integer.parseInt(fontSizeEdit.getText().toString());
			// Only sizes from 7 to 50 inclusive are saved; anything else, or non-numeric text,
			// shows a toast and the old size stays.
			if (fontSize>=7&&fontSize<=50)
				EditorActivity.getDocumentManager().setFontSize(fontSize);
			else
				Toast.makeText(this, getString(R.string.font_size_error1) + "7" + getString(R.string.font_size_error) + "50", Toast.LENGTH_SHORT).show();
		}
		catch (NumberFormatException e)
		{
			Toast.makeText(this, getString(R.string.font_size_error), Toast.LENGTH_SHORT).show();
		}
		super.onPause();
	}
}

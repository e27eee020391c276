/*
 * Edits editor settings (font size, codepage, line ending, monotype and simple keyboard) by
 * writing them into the shared state returned by MainActivity.getAppState(). The codepage spinner
 * lists a most-recent-first history whose last entry is an action label. Picking the label starts
 * CpActivity for a result, and onActivityResult moves or inserts the returned codepage at the top.
 * Picking another history entry also moves it to the top. After every codepage change, the top
 * entry becomes the current codepage and the array minus the label is saved as the history.
 * Checkbox and line-end changes are saved at once, while the font size is validated and saved in
 * onPause.
 */
package com.seldaria.anwriter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity
	implements AdapterView.OnItemSelectedListener
{
	/**
	 * Inclusive bounds for the font size, checked in onPause.
	 */
	private final int minFontSize=7;
	private final int maxFontSize=50;
		
	private EditText fontSizeEdit;	
	private Spinner codepageSpinner;
	private Spinner lineEndSpinner;
	private CheckBox monotypeCheckBox;
	private CheckBox simpleKbdCheckBox;
	/**
	 * After onCreate the last element is always the action label; every other element is a
	 * codepage name, newest first.
	 */
	private String[] codepages=new String[0];
	protected final int codepageRequest=1;
	/**
	 * This limit counts the label too, so at most five real codepages are kept.
	 */
	protected final int maxCodepages = 6;
	private String currentCodepage;
	/**
	 * Set just before the codepage spinner's adapter is replaced, so that onItemSelected skips the
	 * one selection callback this causes.
	 */
	private boolean ignoreNextSelection=false;
	protected int layoutId;
	
	protected void chooseLayout()
	{
		layoutId = R.layout.settings;
	}	
		
	protected void openCodepageChooser()
	{
		Intent i = new Intent(this, CpActivity.class);							
		startActivityForResult(i,codepageRequest);

	}
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
				
		// When the chooser is cancelled, the spinner goes back to the top entry so the label item
		// does not stay selected.
		if(requestCode==codepageRequest && resultCode==RESULT_CANCELED)
		{
			Spinner spinner = (Spinner)findViewById(R.id.settingsCodepageSpinner);
			spinner.setSelection(0);
			
			return;
		}
		else if(requestCode==codepageRequest)
		{
			String newCodepageName=null;
			if(data==null) return;
			newCodepageName = data.getStringExtra(AdsHelper.SELECTED_CODEPAGE);
			Spinner spinner = (Spinner)findViewById(R.id.settingsCodepageSpinner);
			
			// With no name returned, the list, spinner and stored settings all stay unchanged.
			if(newCodepageName==null || newCodepageName.equals("")) return;
			boolean found = false;
			
			int index=0;
			for(index=0;index<codepages.length;index++)
			{
				if(newCodepageName.equals(codepages[index]))
				{
					found = true;
					break;    			
				}
			}
			
			if(found)
			{				
				// code page is already on the list, move it on the top 
				if(index != 0)
				{    	
					String tmp = codepages[index];
					
					// Shifts the entries above the match down by one, e.g. ["A","B","C",label]
					// with C at index 2 becomes ["C","A","B",label].
					while(index>0)
					{
						codepages[index] = codepages[index-1];
						index--;
					}
					codepages[0] = tmp;        	    	
				}
			}
			else
			{				
				// code page is new
				if(codepages.length<maxCodepages)
				{
					// Grows the list by one with the new name first, e.g. ["A",label] plus "X"
					// gives ["X","A",label], so the label stays last.
					String[] newList = new String[codepages.length+1];

					// insert new code page at the list begin
					newList[0] = newCodepageName;

					int i=0;				
					while(i<codepages.length)
					{
						newList[i+1] = codepages[i];
						i++;						
					}
					codepages = newList;
				}
				else
				{
					// remove oldest code page from end of list
					// insert new at begin
					int j;					
					// Starting at length-2 leaves the label in the last slot; e.g.
					// [A,B,C,D,E,label] plus "X" gives [X,A,B,C,D,label], dropping E.
					j = codepages.length-2;
					while(j>0)
					{
						codepages[j] = codepages[j-1];
						j--;
					}					
					codepages[0] = newCodepageName;
				}
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codepages);
			spinner.setAdapter(adapter);
			spinner.setSelection(0);
			
			// The copy drops the last element, so only codepage names are stored, never the label.
			MainActivity.getAppState().setCodepageHistory(
				Arrays.copyOf(
					codepages, codepages.length-1));
			
			MainActivity.getAppState().setCodepage(newCodepageName);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		String[] savedCodepages;
		
		chooseLayout();
		super.onCreate(savedInstanceState);

		setContentView(layoutId);
		
		fontSizeEdit = (EditText)findViewById(R.id.settingsFontSizeEditText);
		fontSizeEdit.setText(String.valueOf(MainActivity.getAppState().getFontSize()));
		
		codepageSpinner = (Spinner)findViewById(R.id.settingsCodepageSpinner);
		monotypeCheckBox = (CheckBox)findViewById(R.id.settingsMonotypeCheckBox);
		simpleKbdCheckBox = (CheckBox)findViewById(R.id.settingsSimpleKBDCheckBox);
	    		
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
		
		// charset selection part
	    		
		
		savedCodepages = MainActivity.getAppState().getCodepageHistory();

		if(savedCodepages!=null && savedCodepages.length>0)
		{   	
			// The label is added after the saved names, so its position is always
			// codepages.length-1.
			codepages = new String[savedCodepages.length+1];
			for(int i=0;i<savedCodepages.length;i++)
				codepages[i] = savedCodepages[i];
			
			codepages[codepages.length-1] = 
				getString(R.string.add_codepage);
		}
		else
		{
			// With no saved history, the list is just the current codepage and a selection label;
			// the first save then stores that codepage alone as history.
			codepages = new String[2];
			codepages[0] = MainActivity.getAppState().getCodepage();
			codepages[1] = 
				getString(R.string.select_charset);
		}
		
		// remember current
		currentCodepage = MainActivity.getAppState().getCodepage();
			
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codepages);
	    codepageSpinner.setAdapter(adapter);
	    codepageSpinner.setOnItemSelectedListener(this);
	    
	    // Line break selection part
	    String[] lineBreaks = MainActivity.getAppState().getLineBreakNames();
	    
	    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, lineBreaks);		    
	    lineEndSpinner = (Spinner)findViewById(R.id.settingsLineEndSpinner);
	    lineEndSpinner.setAdapter(adapter1);
	    
        // Only positions 0 and 1 are chosen here, and index 1 only when the current line break
        // equals the second known one. This relies on getLineBreakNames listing entries in the
        // same order as getLineBreaks, which onItemSelected also indexes by position.
        if(	MainActivity.getAppState().getLineBreaks().length>1 && 
        	MainActivity.getAppState().getLineBreak().
        	equals(MainActivity.getAppState().getLineBreaks()[1]))
        	lineEndSpinner.setSelection(1);
        else
        	lineEndSpinner.setSelection(0);
	    
	    lineEndSpinner.setOnItemSelectedListener(this);
	    
	    // Monotype mode setup part
        if(MainActivity.getAppState().monotype) monotypeCheckBox.setChecked(true);
        else monotypeCheckBox.setChecked(false);
        // Each toggle writes the public field on the shared state directly; nothing is saved in
        // onPause for it.
        monotypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				MainActivity.getAppState().monotype = monotypeCheckBox.isChecked();
			}
		});
        
        // Simple keyboard part
        if(MainActivity.getAppState().simpleKeyboard) simpleKbdCheckBox.setChecked(true);
        else simpleKbdCheckBox.setChecked(false);
        simpleKbdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				MainActivity.getAppState().simpleKeyboard = simpleKbdCheckBox.isChecked();
			}
		});
        
	    AdsHelper.loadAd((AdView)findViewById(R.id.adView));        
	}	

	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
        // Both spinners share this listener, so the event is dispatched by the view id.
        if(parent.getId()==R.id.settingsCodepageSpinner)
        {
			if(ignoreNextSelection==true)
			{
				ignoreNextSelection=false;
				return;
			}
        	// The last position is the label, so it opens the chooser and stores nothing; the
        	// result arrives in onActivityResult.
        	if(position==codepages.length-1)
        	{
        		openCodepageChooser();
        		return;
        	}
        	else if(position>0)
        	{
        		// Moves the chosen entry to the top, e.g. ["A","B","C",label] at position 1
        		// becomes ["B","A","C",label].
        		String tmp=codepages[position];
        		for(int i=position;i>0;i--)
        		{
        			codepages[i]=codepages[i-1];
        		}
        		codepages[0]=tmp;
        		Spinner spinner = (Spinner)findViewById(R.id.settingsCodepageSpinner);
        	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codepages);			
    			// The flag must be set before setAdapter, because the new adapter and
    			// setSelection(0) cause one more callback for this spinner.
    			ignoreNextSelection=true;
        	    spinner.setAdapter(adapter);
        	    spinner.setSelection(0);
        	}

    		// the selected code page is now at the top of the list
    		MainActivity.getAppState().setCodepage(codepages[0]);
    		// Position 0 also reaches this point, which stores the current top entry again.
    		MainActivity.getAppState().setCodepageHistory(
        			Arrays.copyOf(
        					codepages, codepages.length-1));    		
        }
        else if(parent.getId()==R.id.settingsLineEndSpinner)
        {
        	// A position past the known line breaks changes nothing; it shows an error toast, and
        	// also logs it when debugMode is on.
        	if(position<MainActivity.getAppState().getLineBreaks().length)
        		MainActivity.getAppState().setLineBreak(MainActivity.getAppState().getLineBreaks()[position]);
        	else
        	{
        		if(MainActivity.getAppState().debugMode)
        			ErrorLog.getInstance().log("Error! Not existent line break is selected!");
        		
        		Toast toast = 
        				Toast.makeText(this,
        						"Error! Not existent line break is selected!",
        						Toast.LENGTH_SHORT);
        		toast.show();        		
        	}
        }		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {      	
        	// Up returns RESULT_CANCELED with an empty Intent, but settings already written to the
        	// shared state stay changed.
        	setResult(RESULT_CANCELED,new Intent());
        	finish();        	
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause()
	{		
		Toast toast;
		String tmp;
		// The font size is saved on pause, so leaving the screen in any way applies it.
		int newFontSize=minFontSize;
		
		try
		{
			// Text that is not a number, or a number outside 7..50 such as 60, shows a toast and
			// leaves the stored font size as it was.
			newFontSize = Integer.parseInt(fontSizeEdit.getText().toString());
			if(newFontSize<minFontSize || newFontSize>maxFontSize)
			{
				toast = Toast.makeText(this, getString(R.string.font_size_error1)+minFontSize+
								   getString(R.string.font_size_error)+maxFontSize,
									Toast.LENGTH_SHORT);
				toast.show();
			}
			else
				MainActivity.getAppState().setFontSize(newFontSize);
		}
		catch(NumberFormatException nfe)
		{
			tmp = getString(R.string.font_size_error);
			toast = Toast.makeText(this,tmp,Toast.LENGTH_SHORT);
			toast.show();
		}
		
		super.onPause();
	}
	
}

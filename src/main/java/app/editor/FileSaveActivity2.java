package app.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seldaria.anwriter.R;

import java.io.File;
import java.io.IOException;

/**
 * Save-side file browser. It returns the chosen path and code page to the caller through the
 * result Intent.
 */
public class FileSaveActivity2 extends FileBrowserActivity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	Button saveButton;
	EditText fileEdit;
	Spinner pathSpinner;
	
	DialogInterface.OnClickListener symbolErrorListener = new DialogInterface.OnClickListener()
	{			
		@Override
		public void onClick(DialogInterface dialog, int which)
		{				
			if(which == DialogInterface.BUTTON_POSITIVE) dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener createErrorListener = new DialogInterface.OnClickListener()
	{			
		@Override
		public void onClick(DialogInterface dialog, int which)
		{				
			if(which == DialogInterface.BUTTON_POSITIVE) dialog.dismiss();
		}
	};

	/**
	 * Yes and No share this listener and are told apart by `which`. On Yes the existing file is
	 * returned as it is, without being created again.
	 */
	DialogInterface.OnClickListener overwriteListener = new DialogInterface.OnClickListener()
	{			
		@Override
		public void onClick(DialogInterface dialog, int which)
		{	
			Intent resultIntent;
			
			if(which == DialogInterface.BUTTON_NEGATIVE ) dialog.dismiss();			
			
			if(which == DialogInterface.BUTTON_POSITIVE)
			{				
				resultIntent = new Intent();
				String fileName = fileEdit.getText().toString();
				String dirPath = currentDir;
				File file = new File(dirPath + File.separator +fileName);
				returnResult(resultIntent,file);
			}
		}
	};
	
	/**
	 * The code page is picked by the spinner's position, so `codepageHistory` must stay in the same
	 * order as that spinner's entries.
	 */
	private void returnResult(Intent resultIntent, File file)
	{
		resultIntent.putExtra(filePathKey, file.getPath());				
		
		resultIntent.putExtra(codepageKey, 
				codepageHistory[codepageSpinner.getSelectedItemPosition()]);
		setResult(RESULT_OK, resultIntent);
		finish();		
	}
	
	/**
	 * Entry 0 is always `currentDir`. If it is already in `dirHistory`, that entry moves to the
	 * top and the rest keep their order, so the length is unchanged. Otherwise it is prepended and
	 * the list is capped at 7. For example, 3 recent paths give 4 entries, and 7 give 7, dropping
	 * the last.
	 */
	private void refreshPathSpinner()
	{

		boolean found = false;
		int index = 0;
		
		for( index = 0;index < dirHistory.length;index++)
		{
			if(dirHistory[index].equals(currentDir)) 
			{
				found = true;
				break;
			}
		}
		
		if(found)
		{
			// Slots 1..index take the entries before the match, and the match itself is replaced
			// by slot 0.
			pendingHistory = new String[dirHistory.length];
			for(int i=1;
				i<=index;
				i++) pendingHistory[i] = dirHistory[i-1];
			
			for(int i=index+1;
				i<dirHistory.length;
				i++) pendingHistory[i] = dirHistory[i];
		}
		else
		{
			int len = dirHistory.length+1;
			if(len<=7) pendingHistory = new String[len];
			else pendingHistory = new String[7];	
			
			for(int i=1;i<pendingHistory.length;i++)
				pendingHistory[i] = dirHistory[i-1];
		}
		pendingHistory[0] = currentDir;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item,pendingHistory);
		pathSpinner.setAdapter(adapter);	    
	    pathSpinner.setSelection(0);			
	}		
	
	private void saveFile()
	{
		Intent resultIntent = new Intent();		
		String fileName = fileEdit.getText().toString();		
		String dirPath = currentDir;
				
		// An empty name, or one containing any of * | \ : " < > ? /, is rejected with dialog 1
		// before the file system is touched.
		if(fileName.equals("") || 
		   fileName.matches(".*[\\*|\\\\:\\\"<>?/].*"))			
		{
			 showDialog(1);
		}
		else
		{			
			File file = new File(dirPath + File.separator + fileName);
			boolean created = false;
			// An existing file is never overwritten silently. Dialog 3 asks first.
			if(file.exists())
			{
				 showDialog(3);
			}
			else
			{				
				try
				{
					// This creates an empty file before returning the path. An IOException leaves
					// `created` false, which leads to dialog 2.
					created = file.createNewFile();
				}catch(IOException e){};
				
				if(!file.canWrite() || !created)			
				{
					showDialog(2);					
				}
				else
				{
					returnResult(resultIntent,file);
				}
			}
		}
	}


	@Override
	protected void prepareBeforeCreate()
	{
		layoutId = R.layout.filesavelist;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		 
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onClick(View view)
	{	
		if(view == findViewById(R.id.saveButton))
		{
			saveFile();
		}
		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Intent intent;
    	// layoutId is set in prepareBeforeCreate, which super.onCreate calls before its
    	// setContentView, so the views looked up below come from the layout applied there.
    	super.onCreate(savedInstanceState);
    	    	    	    	
    	        
        fileEdit = (EditText)findViewById(R.id.file_edit);
        fileEdit.setTypeface(Typeface.MONOSPACE);  
        fileEdit.requestFocus();
        fileEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {				
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event)
			{
				// Only actions that carry a key event save. Editor actions arriving with a null
				// event are left to default handling.
				if(event!=null)
				{
					saveFile();
					return true;
				}
				return false;				
			}
		});
        
        saveButton = (Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        fileEdit.setText(fileName);
        
        String basePath = Environment.getExternalStorageDirectory().getPath();
        
                
        intent = getIntent();
        // Starts in external storage unless the caller supplied lastSaveDirKey.
        if(intent!=null && 
    			intent.getStringExtra(lastSaveDirKey)!=null) 
        	basePath = intent.getStringExtra(lastSaveDirKey);
    	    	
		File file = new File(basePath);
		
		try
		{
			// If canonicalisation fails, currentDir keeps its previous value.
			currentDir = file.getCanonicalPath();
		}
		catch(IOException e){}
           
        fileList = (ListView) findViewById(R.id.directoryListView);
        FileOpenAdapter adapter = new FileOpenAdapter(this, listDirectory(currentDir));
        fileList.setAdapter(adapter);
        
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id)
			{
                
				File file = (File)parent.getItemAtPosition(position);		
				// A readable directory is opened. A plain file only fills in the name field, so
				// the user still confirms with Save.
				if(file.isDirectory() && file.canRead())
				{
					try
					{
						currentDir = file.getCanonicalPath();
					}
					catch(IOException e){}
                    
					populateList(new File[0],parent);
				}
				else if(file.isFile()) 
				{
					fileEdit.setText(file.getName());
				}
				// Runs after either branch so entry 0 tracks `currentDir`.
				refreshPathSpinner();
			}
        });
        
        pathSpinner = (Spinner)findViewById(R.id.pathSpinnerSave);	                
        refreshPathSpinner();
        pathSpinner.setOnItemSelectedListener(this);
    }
  
    @Override
    protected Dialog onCreateDialog(int id)
    {

    	AlertDialog.Builder builder;
    	
    	// 1: wrong symbol in file name, 2: file can't be created, 3: file already exists
    	switch(id)
    	{
    	case 1:
    	    builder = new AlertDialog.Builder(this);		    
    		builder.setTitle(R.string.wrong_symbol_title);		
    		builder.setMessage(R.string.wrong_symbol_message);		
    		builder.setIcon(android.R.drawable.alert_dark_frame);
    		builder.setPositiveButton(R.string.close_button, symbolErrorListener);    		
    		
    		return builder.create();
    	case 2:
    	    builder = new AlertDialog.Builder(this);		    
    		builder.setTitle(R.string.cant_create_title);		
    		builder.setMessage(R.string.cant_create_message);		
    		builder.setIcon(android.R.drawable.alert_light_frame);
    		builder.setPositiveButton(R.string.close_button, createErrorListener);    		
    		
    		return builder.create();    		
    	case 3:
    	    builder = new AlertDialog.Builder(this);		    
    		builder.setTitle(R.string.overwrite_title);		
    		builder.setMessage(R.string.overwrite_message);		
    		builder.setIcon(android.R.drawable.alert_light_frame);
    		builder.setPositiveButton(R.string.yes_button, overwriteListener);
    		builder.setNegativeButton(R.string.no_button, overwriteListener);
    		
    		return builder.create();    		
    	}   	    	
    	return super.onCreateDialog(id);
    }
    
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean res = super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_action_save_menu, menu);
				
		return res;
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
		super.onItemSelected(parent, view, position, id);		
		
		// Position 0 is always the current path, so choosing it changes nothing. This also ignores
		// the selection callback caused by setSelection(0) in refreshPathSpinner.
		if(parent == pathSpinner && position != 0)
		{
			currentDir=pendingHistory[position];						
			refreshPathSpinner();			
			populateList(new File[0],fileList);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		if(item.getItemId() == R.id.newDirectory)
		{
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);

	        alert.setTitle(R.string.file_create_dir);

	        // Set an EditText view to get user input 
	        final EditText dirNameEdit = new EditText(this);  
	        dirNameEdit.setTypeface(Typeface.MONOSPACE);
	        alert.setView(dirNameEdit);

	        alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
	        {			
				@Override
				public void onClick(DialogInterface dialog, int which)
				{										
					String directory = dirNameEdit.getText().toString();
					// mkdir creates one level only. On success the list is reloaded to show the
					// new directory.
					String path = currentDir+"/"+directory;
					File file = new File(path);
					
					if(!file.mkdir())
					{
						Toast.makeText(FileSaveActivity2.this, 
								R.string.file_create_dir_cant,
								Toast.LENGTH_LONG).show();
					}					
					else
					{						
						populateList(new File[0],fileList);
					}
				}
			});

	        alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
	        {			
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});

	        alert.show();			
		}

		return super.onOptionsItemSelected(item);
	}
		
}

/*
 * Base activity for the file screens. It lists a local directory into a ListView and keeps a
 * codepage spinner in the action bar. onCreate runs the layout hooks, reads the intent extras,
 * picks the working codepage and rebuilds codepageHistory from preferences. onCreateOptionsMenu
 * then binds the spinner to that array, and onItemSelected and onActivityResult reorder it so the
 * latest choice sits at index 1. onDestroy writes the history back without its last entry. Listing
 * flows through listDirectory, FileSortComparator and populateList, and every instance shares
 * sortMode.
 */
package app.editor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.seldaria.anwriter.DocumentSettings;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedMap;

/**
 * Base for the file screens. Subclasses set layoutId in a layout hook, before setContentView. codepageHistory starts
 * with the working codepage at index 0; later working and picked charsets come after it, and a label that opens the
 * picker is its last entry.
 */
public abstract class FileBrowserActivity extends AppCompatActivity
		implements  AdapterView.OnItemSelectedListener{

    /**
     * Keys for intent extras. onCreate reads codepage, defaultcodepage, filename, filepath,
     * dirshistory and extensions, and codepageKey also names the charset that the picker returns.
     */
    public static String codepageKey = "codepage";
    public static String defaultCodepageKey = "defaultcodepage";
    public static String fileNameKey = "filename";
    public static String filePathKey = "filepath";
    public static String fileTextKey = "filetext";
    public static String dirsHistoryKey = "dirshistory";
    public static String pathKey = "path";
    public static String lastSaveDirKey = "lastsavedir";
    public static String extensionsKey = "extensions";    
    protected ListView fileList; 
    /**
     * Working codepage. onCreate replaces it with defaultCodepage when the extra is missing, empty
     * or not a key of Charset.availableCharsets().
     */
    protected String codepage;
    protected String defaultCodepage;
    protected String fileName;
    protected String filePath;
    /**
     * Layout resource passed to setContentView. It stays 0 until a layout hook sets it.
     */
    protected int layoutId = 0;
    /**
     * Directory that populateList lists. It starts at the filesystem root.
     */
    protected String currentDir = "/";
    protected Spinner codepageSpinner;
    /**
     * codepageHistory backs the spinner and is reshuffled in place or replaced. The picker path
     * grows it by one only while it has fewer than six entries.
     */
    protected String[] codepageHistory = new String[]{}, pendingHistory = new String[] {}, dirHistory = new String[] {};
    protected String[] extensions;
    /**
     * Spinner position applied in onCreateOptionsMenu. It is set while onCreate reads the saved
     * history.
     */
    int selectedCodepageIndex = 0;
    /**
     * Static, so the chosen order carries over to every browser screen in the process: 0 sorts by
     * name, 1 by date, 2 keeps the listing order.
     */
    protected static int sortMode = 0;
    /**
     * onCreate replaces these with localized strings in the same order, so index 0, 1 and 2 match
     * sortMode 0, 1 and 2.
     */
    protected String[] sortLabels = new String[] {"name", "date", "no sort"};

    
	/**
	 * Starts the charset picker with request code 1. Its answer arrives in onActivityResult.
	 */
	protected void openCharsetPicker() {
		Intent intent = new Intent(this, CharsetChooserActivity.class);   
        startActivityForResult(intent,1);
	}

    /**
     * Ready hook, called at the end of onCreate once the layout is set.
     */
    protected void onReady() {
		
    }

    /**
     * Layout hooks: they run before setContentView(layoutId), so a subclass sets layoutId there.
     */
    protected void prepareBeforeCreate() {
    }

    protected void configureLayout() {
    }
	
   /**
    * Builds the entries for pathName: a ".." entry except at the external storage root, then the
    * directories, then the files, all sorted by FileSortComparator.
    */
   public File[] listDirectory(String pathName) {
    	File dirFile = new File(pathName);
    	File[] fileArray =  dirFile.listFiles();
    	ArrayList<File> fileList = new ArrayList<File>();
    	try {
			// Canonical paths are compared, so ".." is hidden at the storage root even when
			// pathName reaches it through links or "..". An IOException leaves the entry out.
			if (!dirFile.getCanonicalPath().equals(Environment.getExternalStorageDirectory().getCanonicalPath()))  {  // the ".." is only shown if the directory is not the top directory
				fileList.add(new File(dirFile.getAbsolutePath() + "/.."));
			}
		} catch (IOException e) {}
        // listFiles gives null when pathName is not a readable directory. The result is then
        // empty, and even the ".." entry is dropped.
        if (fileArray == null) return new File[0];
        // Directories are gathered before files. With sort mode 2 the comparator returns 0 inside
        // each group, and Collections.sort is stable, so the listFiles order is kept.
        for (int i=0; i < fileArray.length; i++) {
            if (fileArray[i].isDirectory()) {
                fileList.add(fileArray[i]);
            }
        }
        for (int i=0; i < fileArray.length; i++) {
            if (fileArray[i].isFile()) {
                fileList.add(fileArray[i]);
            }
        }
        Collections.sort(fileList, new FileSortComparator());
		return fileList.toArray(new File[0]);
    }

    /**
     * A directory sorts before a file. Mode 0 compares names ignoring case. Mode 1 puts the larger
     * lastModified first, so 2000 ms comes before 1000 ms. Other modes and equal times return 0.
     */
    public class FileSortComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
        	if (f1.isDirectory() && f2.isFile()) {return -1;}
        	if (f1.isFile() && f2.isDirectory()) {return 1;}
        	if (sortMode == 0) {
        		return f1.getName().compareToIgnoreCase(f2.getName());
        	}
        	else if (sortMode == 1) {
        		if (f1.lastModified()-f2.lastModified() > 0) {return -1;}
        		else if (f1.lastModified()-f2.lastModified() < 0) {return 1;}
        	}
        		
			return 0;
		}

    }

   
    /**
     * Reloads the current directory into the file list.
     */
    protected void refreshList () {
    	// populateList lists currentDir itself, so the array passed here does not shape the
    	// result.
    	populateList(new File[0], fileList);
    }
    
    
    /**
     * Lists currentDir through listDirectory, whatever array is passed, and attaches a
     * FileOpenAdapter to the given view. Any exception becomes a long toast with the directory and
     * the error. Its stack trace also goes to ErrorLogger when the document manager has
     * debugEnabled set.
     */
    protected void populateList(File[] fileArray, AdapterView fileList) {
    	try {
    		fileArray = listDirectory(currentDir);
    		FileOpenAdapter adapter = new FileOpenAdapter(fileList.getContext(), fileArray);
    		fileList.setAdapter(adapter);
    	} catch (Exception ex) {
			Toast.makeText(fileList.getContext(), getString(R.string.file_selected_dir)+currentDir+getString(R.string.file_error)+ex, Toast.LENGTH_LONG).show();
    		 if (EditorActivity.getDocumentManager().debugEnabled) {ErrorLogger.getInstance().log(currentDir+"\n"+Arrays.toString(ex.getStackTrace()));}
		}
    }

    /**
     * A charset from the picker is moved or inserted at index 1, behind the working codepage at
     * index 0, and the spinner is rebuilt and selected there. A null intent or an empty or missing
     * charset changes nothing, and other request codes are ignored.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent resultFromCharset) {
        // Request 1 is the charset picker. RESULT_CANCELED puts the spinner back on index 0.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            codepageSpinner.setSelection(0);
            return;
        }
    	else if (requestCode == 1) { //charset picker
    		if (resultFromCharset == null) return;
			String charset = resultFromCharset.getStringExtra(codepageKey);
            if (charset != null && !charset.equals("")) {
                boolean found = false;
                int i = 0;
                for (i=0; i<codepageHistory.length; i++) {
                    if (charset.equals(codepageHistory[i])) {
                        found = true;
                        break;
                    }
                }
                // An existing entry past index 1 moves to index 1 and the entries between shift
                // down one, so [W, A, B, X, L] becomes [W, X, A, B, L]. A match at index 0 keeps
                // the selection on 0.
                if (found) {
                    if (i!=0) {
                    	String codepageToMove = codepageHistory[i];
                    	int j=i;
                    	while(j>1) {
                    		codepageHistory[j]=codepageHistory[j-1];
                    		j--;
                    	}
                    	codepageHistory[1] = codepageToMove;
                    	i=1;
                    }
                }
                else {
					// Below six entries the array grows by one, so [W, A, L] becomes [W, X, A, L].
					if (codepageHistory.length < 6) {
	                    String[] old = codepageHistory;
	                    codepageHistory = new String[old.length+1];
	                    codepageHistory[1] = charset;
	                    codepageHistory[0] = old[0];
	                    for (int j=1;j<old.length;j++) {
	                        codepageHistory[j+1] = old[j];
	                    }
					}
                    else {
                        // At six or more entries, the entry just before the label is dropped, so
                        // [W, A, B, C, D, L] becomes [W, X, A, B, C, L].
                        for (int j=codepageHistory.length-2;j>1;j--) {
                            codepageHistory[j] = codepageHistory[j-1];
                        }
                        codepageHistory[1] = charset;
                    }
                    i=1;
                }
                // A new adapter is built because codepageHistory may now be a different array
                // object.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(
                        this,android.R.layout.simple_spinner_dropdown_item,codepageHistory);
                codepageSpinner.setAdapter(spinnerArrayAdapter);
                codepageSpinner.setSelection(i);
            }
			else { return;}
    	}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		prepareBeforeCreate();
		configureLayout();
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		sortLabels[0] = getString(R.string.file_sort_name);
    	sortLabels[1] = getString(R.string.file_sort_date);
    	sortLabels[2] = getString(R.string.file_sort_nosort);
        Intent intent = getIntent();
       
        // Extras the caller did not put come back as null.
        codepage = intent.getStringExtra(FileBrowserActivity.codepageKey);
        defaultCodepage = intent.getStringExtra(FileBrowserActivity.defaultCodepageKey);
        fileName = intent.getStringExtra(FileBrowserActivity.fileNameKey);
        filePath = intent.getStringExtra(FileBrowserActivity.filePathKey);
        dirHistory = intent.getStringArrayExtra(FileBrowserActivity.dirsHistoryKey);
        extensions = intent.getStringArrayExtra(FileBrowserActivity.extensionsKey);


        // Home acts as up, and onOptionsItemSelected turns it into RESULT_CANCELED.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setHomeButtonEnabled(true);
        }
        
        
        
        // Get codepage
        selectedCodepageIndex = 0;
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        // The keys of availableCharsets are canonical names, so an alias is also replaced by
        // defaultCodepage.
        if (this.codepage == null || this.codepage.equals("") ||
                !charsets.containsKey(this.codepage)) {
            this.codepage = defaultCodepage;
        }

        // A fresh history is built when none is saved or the saved one holds an unknown charset
        boolean resetHistory;
            SharedPreferences preference = getPreferences(MODE_PRIVATE);

            // The history is stored as one string of names joined by ';', written in onDestroy.
            if (preference.contains(DocumentSettings.KEY_CHARSETS)) {
                String savedCodepages = preference.getString(DocumentSettings.KEY_CHARSETS,"");
            if (!savedCodepages.equals("")) {
                // Search if present
                String[] savedCodepagesArray = savedCodepages.split(";");
                boolean found = false;
                // The first match wins, and its index becomes the starting spinner position.
                for (int i=0;i<savedCodepagesArray.length;i++) {
                    if (savedCodepagesArray[i].equals(this.codepage)) {
                        selectedCodepageIndex = i;
                        found = true;
                        break;
                    }
                }
                // A codepage missing from the history is appended. Past index 1 it moves to index 1,
                // as a picked one does: X with [A, B, C] gives [A, X, B, C].
                if (!found) {
                    savedCodepagesArray = Arrays.copyOf(savedCodepagesArray, savedCodepagesArray.length+1);
                    selectedCodepageIndex = savedCodepagesArray.length-1;
                    savedCodepagesArray[selectedCodepageIndex] = this.codepage;
                }
                // For a match at index 2, [W, A, B] becomes [W, B, A] with selection 1. A match at
                // 0 or 1 stays put.
                if (selectedCodepageIndex>1) {
                    String firstCharsetToMove = savedCodepagesArray[selectedCodepageIndex];
                    int i=selectedCodepageIndex;
                    while(i>1) {
                        savedCodepagesArray[i]= savedCodepagesArray[i-1];
                        i--;
                    }
                    savedCodepagesArray[1] = firstCharsetToMove;
                    selectedCodepageIndex = 1;
                }
                // One extra slot at the end holds the picker label.
                codepageHistory = new String[savedCodepagesArray.length+1];
                boolean corrupted = false;
                for (int i=0;i<savedCodepagesArray.length;i++){
                    // A name unknown to availableCharsets stops the copy and marks the history
                    // corrupted. The fresh two-entry history below then replaces it.
                    if(!charsets.containsKey(savedCodepagesArray[i])) {
                        corrupted = true;
                        break;
                    }
                    codepageHistory[i] = savedCodepagesArray[i];
                }
                codepageHistory[codepageHistory.length-1] = getString(R.string.add_codepage);
                resetHistory = corrupted;
            }
            else { // If ""
                // An empty saved string keeps codepageHistory as it was and selectedCodepageIndex
                // at 0.
                resetHistory = false;
            }
            } else {
                resetHistory = true;
            }
        // The fresh history holds only the working codepage and the label that opens the picker.
        if (resetHistory) {
        		codepageHistory = new String[2];
        		codepageHistory[0] = codepage;
        		codepageHistory[1] = getString(R.string.select_charset);
        	}
        onReady();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_action_menu, menu);
        
        // codepageSpinner is assigned only here, from the menu item's action view, once the menu
        // is built.
        final View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.codepage_spinner_menu));
        if (actionView instanceof Spinner) {
            codepageSpinner =(Spinner)(actionView);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    this,android.R.layout.simple_spinner_dropdown_item,codepageHistory);
            codepageSpinner.setAdapter(spinnerArrayAdapter);
            codepageSpinner.setSelection(selectedCodepageIndex);
            codepageSpinner.setOnItemSelectedListener(this);
        }
		return true;
    }

	@Override
    protected void onDestroy() {
        // Saves every entry but the last one, the label, so [W, X, A, L] is stored as "W;X;A".
        // commit writes synchronously before super.onDestroy.
        StringBuilder toSave = new StringBuilder();
        for (int i=0;i<codepageHistory.length-1;i++) {
            if (i != 0) {toSave.append(';');}
            toSave.append(codepageHistory[i]);
        }
        SharedPreferences.Editor editor =
                getPreferences(MODE_PRIVATE).edit();
        editor.putString(DocumentSettings.KEY_CHARSETS, toSave.toString());
        editor.commit();
		super.onDestroy();
	}
	
	
	/**
	 * Each sort item sets sortMode and relists currentDir, and home finishes with RESULT_CANCELED.
	 * Every item is then passed to the superclass, whose return value is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_sort_name) {
			sortMode = 0;
			refreshList();
		} else if (item.getItemId() == R.id.item_sort_date) {
			sortMode = 1;
			refreshList();
		} else if (item.getItemId() == R.id.item_no_sort) {
			sortMode = 2;
			refreshList();
		} else if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED,returnIntent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	/*Listener for the spinner to pick an encoding*/
	public void onItemSelected(AdapterView<?> parent, View selectedView, int i, long id) {
        if (parent == codepageSpinner) {
            // The last position is the picker label, so choosing it opens the picker instead of
            // changing the codepage.
            if (i == codepageHistory.length-1) { // "Choisir l'encodage"
            	openCharsetPicker();
            }
            else {
                // A choice past index 1 moves to index 1, as in onActivityResult, and the spinner
                // gets a new adapter and selection 1. That selection calls back here with i equal
                // to 1, which only reselects it.
                if (i>1) {
                    String toMove = codepageHistory[i];
                    while (i>1) {
                        codepageHistory[i] = codepageHistory[i-1];
                        i--;
                    }
                    codepageHistory[1] = toMove;
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                            this,android.R.layout.simple_spinner_dropdown_item,
                            codepageHistory);
                    try {
                        codepageSpinner.setAdapter(spinnerArrayAdapter);
                        codepageSpinner.setSelection(1);
                    }
                    catch (Exception e) {
                        Toast.makeText(this,getString(R.string.file_error)+e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    if (i>=0) {
                        codepageSpinner.setSelection(i);
                    }
                }
            }
        }

	}


}

/*
 * Walks the external storage root recursively and shows every matching file in one flat list,
 * sorted by FileSortComparator. onCreate sets the start directory and the click handler before the
 * first refreshList, which filters names through hasExtension and hands the sorted array to a
 * FileDetailAdapter. Tapping a file returns its absolute path and the spinner's codepage as the
 * result and closes the activity.
 */
package editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seldaria.anwriter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.editor.FileBrowserActivity;
import app.editor.FileDetailAdapter;

/**
 * Lists every file under external storage whose extension is one of the extensions passed in
 * (all files when none are passed), with its path. A pick returns the path under filePathKey and
 * the spinner's codepage under codepageKey.
 */
public class FileListActivity extends FileBrowserActivity {

    @Override
    protected void configureLayout() {
        layoutId = R.layout.filelist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileList = (ListView) findViewById(R.id.allFilesListView);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                File file = (File) parent.getItemAtPosition(position);
                Intent result = new Intent();
                result.putExtra(filePathKey, file.getAbsolutePath());
                // The spinner's selected position indexes codepageHistory, so both must list
                // codepages in the same order.
                result.putExtra(codepageKey, codepageHistory[codepageSpinner.getSelectedItemPosition()]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        refreshList();
    }

    /**
     * Collects the matching files of the whole tree and sorts them with the chosen sort.
     */
    @Override
    protected void refreshList() {
        List<File> files = new ArrayList<File>();
        // Walks every subfolder, not just currentDir itself, so a large storage tree means a long
        // scan on each refresh.
        collectFiles(new File(currentDir), files);
        Collections.sort(files, new FileSortComparator());
        fileList.setAdapter(new FileDetailAdapter(this, files.toArray(new File[0])));
    }

    protected void collectFiles(File dir, List<File> files) {
        File[] entries = dir.listFiles();
        // listFiles returns null when a folder cannot be read, so such folders are skipped instead
        // of ending the walk.
        if (entries == null) return;
        for (File f : entries) {
            if (f.isDirectory()) {
                collectFiles(f, files);
            } else if (f.isFile() && hasExtension(f.getName())) {
                files.add(f);
            }
        }
    }

    protected boolean hasExtension(String name) {
        if (extensions == null || extensions.length == 0) return true;
        // The syntax files list extensions with their dot (".txt"), the built-in lists without.
        for (String ext : extensions) {
            // Only the file name is lowercased, so an extension must be lowercase to match:
            // Notes.TXT becomes notes.txt and matches .txt or txt, but never .TXT.
            if (name.toLowerCase().endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Nothing to do when the spinner selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

package app.editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldaria.anwriter.R;

import java.io.File;
import java.io.IOException;

import editor.FileListActivity;

/**
 * Open-side file browser. A picked file goes back to the caller as its path under filePathKey and
 * the spinner's codepage under codepageKey. A pick in the all-files list (request code 4) is passed
 * back the same way.
 */
public class FileOpenActivity extends FileBrowserActivity implements View.OnClickListener {

    protected TextView pathView;

    @Override
    protected void prepareBeforeCreate() {
        layoutId = R.layout.fileopenlist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts in the directory of the last opened path, else in external storage.
        File start = filePath == null ? null : new File(filePath);
        if (start != null && !start.isDirectory()) start = start.getParentFile();
        if (start == null || !start.isDirectory()) start = Environment.getExternalStorageDirectory();
        try {
            currentDir = start.getCanonicalPath();
        } catch (IOException e) {
            currentDir = start.getAbsolutePath();
        }

        pathView = (TextView) findViewById(R.id.pathView);
        fileList = (ListView) findViewById(R.id.directoryListView);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                File file = (File) parent.getItemAtPosition(position);
                if (file.isDirectory() && file.canRead()) {
                    try {
                        currentDir = file.getCanonicalPath();
                    } catch (IOException e) {}
                    refreshList();
                } else if (file.isFile()) {
                    returnResult(file.getAbsolutePath(), codepageHistory[codepageSpinner.getSelectedItemPosition()]);
                }
            }
        });
        findViewById(R.id.allFilesButton).setOnClickListener(this);
        refreshList();
    }

    @Override
    protected void refreshList() {
        super.refreshList();
        pathView.setText(currentDir);
    }

    protected void returnResult(String path, String codepage) {
        Intent result = new Intent();
        result.putExtra(filePathKey, path);
        result.putExtra(codepageKey, codepage);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Opens the list of all files with the known extensions, as request code 4.
     */
    protected void showAllFiles() {
        Intent fileIntent = new Intent(this, FileListActivity.class);
        fileIntent.putExtra(FileBrowserActivity.extensionsKey, extensions);
        fileIntent.putExtra(FileBrowserActivity.codepageKey, codepage);
        startActivityForResult(fileIntent, 4);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.allFilesButton) {
            showAllFiles();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The all-files list returns the same extras as this screen, so its pick is passed on.
        if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            returnResult(data.getStringExtra(filePathKey), data.getStringExtra(codepageKey));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

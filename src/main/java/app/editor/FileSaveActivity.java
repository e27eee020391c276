/*
 * Save screen that browses an FTP server and writes the current editor document there under a
 * chosen name and codepage. onCreate replaces the static messageHandler with one that reacts to
 * codes sent by background FTP threads: 10 shows a fresh listing, 12 confirms a write, 14 relists
 * after a new directory, and error codes show toasts or the login dialog. The save button and
 * Enter both go through onClick, which asks before overwriting a name already in fileEntries.
 * saveFile then starts writeFile on its own thread. createDirectory and writeFile each connect,
 * act once, log out and disconnect.
 */
package app.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.net.ftp.FTPFile;

public class FileSaveActivity extends FtpBrowserActivity
        implements View.OnClickListener {

    protected Button saveButton;
    protected EditText fileNameEdit;

    protected void chooseLayout() {}

    /**
     * chooseLayout is a hook for subclasses. It runs before super.onCreate so layoutId is in place
     * when the layout is inflated.
     */
    protected void onCreate(Bundle savedInstanceState) {
        chooseLayout();
        super.onCreate(savedInstanceState);

        fileNameEdit = (EditText) findViewById(R.id.file_edit);
        fileNameEdit.setTypeface(Typeface.MONOSPACE);
        fileNameEdit.requestFocus();
        fileNameEdit
                .setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView v,
                            int actionId, android.view.KeyEvent event) {
                        // Only a key event (Enter) saves. IME action buttons deliver a null event
                        // and fall through to default handling. Enter takes the save button's
                        // path, with its overwrite check.
                        if (event != null) {
                            // Activé sur entrée
                            onClick(saveButton);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        // fileName is the intent extra read in the base onCreate.
        fileNameEdit.setText(fileName);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Each row item is cast to FTPFile.
                FTPFile entry = (FTPFile) parent.getItemAtPosition(position);
                // Only directories that pass hasPermission(USER_ACCESS, READ_PERMISSION) are entered. Tapping any other
                // directory does nothing.
                if (entry.isDirectory()
                        && entry.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)) {
                    currentDir = FtpBrowserActivity.currentPath + "/"
                            + entry.getName();
                    // showProgress locks the controls until a handler message calls showList.
                    showProgress();
                    FtpBrowserActivity.listFtpDirectory(currentDir);
                } else if (entry.isFile()){
                	// Tapping a file copies its name into the field, so saving then asks before
                	// overwriting it.
                	fileNameEdit.setText(entry.getName());
                }
            }
        });

        // messageHandler is static, so this assignment sends the messages of every FTP thread to
        // this activity. The worker threads also lock on this object.
        FtpBrowserActivity.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Code 2 means a failed write: show a toast, then relist currentPath.
                if (msg.what == 2) {
                    Toast toast = Toast.makeText(FileSaveActivity.this,
                            R.string.ftp_error_write, Toast.LENGTH_LONG);
                    toast.show();
                    showProgress();
                    FtpBrowserActivity.listFtpDirectory(FtpBrowserActivity.currentPath);

                } else if (msg.what == 10) {
                    // Code 10 means fileEntries and currentPath hold a new listing, which is shown
                    // with the controls enabled.
                    showList();
                    FileListAdapter adapter = new FileListAdapter(
                            FileSaveActivity.this, fileEntries);
                    fileList.setAdapter(adapter);
                    pathView.setText(currentPath);

                } else if (msg.what == 12) {

                    // Code 12 means a finished write, and OK closes the screen with RESULT_OK.
                    Builder builder = new Builder(FileSaveActivity.this);
                    builder.setTitle(R.string.written_ftp);
                    builder.setMessage(R.string.written_ftp);
                    builder
                            .setIcon(android.R.drawable.alert_light_frame);
                    builder.setPositiveButton(R.string.ok_button,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Intent returnIntent = new Intent();
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                            });
                    builder.show();

                } else if (msg.what == 14) {
                    // Code 14 means a directory was created, so the list is reloaded to show it.
                    showProgress();
                    FtpBrowserActivity.listFtpDirectory(FtpBrowserActivity.currentPath);

                } else if (msg.what == -100) {
                    // Code -100 means login was cancelled, so the screen leaves with
                    // RESULT_CANCELED.
                    Toast.makeText(FileSaveActivity.this,
                            R.string.ftp_login_cancelled, Toast.LENGTH_LONG)
                            .show();
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();

                } else if (msg.what == -101) {
                    // Code -101 means the directory was not created: show a toast and relist.
                    Toast toast = Toast.makeText(FileSaveActivity.this, getString(R.string.file_create_dir_cant),
                            Toast.LENGTH_LONG);
                    toast.show();
                    showProgress();
                    FtpBrowserActivity.listFtpDirectory(FtpBrowserActivity.currentPath);

                } else if (msg.what == 0) {
                    // Codes 0 and 1 mean a connection or login failure: show a toast, then ask for
                    // login again.
                    Toast.makeText(FileSaveActivity.this,
                            getString(R.string.ftp_error_connection) + host,
                            Toast.LENGTH_LONG).show();
                    DialogFragment newFragment = new LoginDialogFragment();
                    newFragment.show(getFragmentManager(), "login");

                } else if (msg.what == 1) {
                    Toast.makeText(FileSaveActivity.this,
                            R.string.ftp_error_login, Toast.LENGTH_LONG).show();
                    DialogFragment newFragment = new LoginDialogFragment();
                    newFragment.show(getFragmentManager(), "login");
                }
            }
        };

        // Controls stay disabled until message 10 brings the first listing.
        showProgress();

        // The login dialog opens on top of the locked screen at each creation.
        DialogFragment newFragment = new LoginDialogFragment();
        newFragment.show(getFragmentManager(), "login");
    }

    /**
     * These overrides also lock and unlock the save button and the name field, so a save cannot
     * start while a listing or FTP call is in progress.
     */
    public void showProgress() {
        super.showProgress();
        saveButton.setEnabled(false);
        fileNameEdit.setEnabled(false);
    }

    public void showList() {
        super.showList();
        saveButton.setEnabled(true);
        fileNameEdit.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu, with the codepage spinner, is inflated first, and its result is returned.
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_action_save_menu, menu);
        return result;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View view) {

        // The save button is matched by looking it up again. Enter passes saveButton, which is
        // that same view.
        if (view == findViewById(R.id.saveButton)) {
            String selectedFile;
            selectedFile = fileNameEdit.getText().toString();

            // An exact, case-sensitive name match in the current listing asks before overwriting.
            // No leaves everything as it is.
            boolean fileExists = false;
            for (int i = 0; i < fileEntries.length; i++) {
                if (fileEntries[i].getName().equals(selectedFile)) {
                    fileExists = true;
                    break;
                }
            }

            if (fileExists == true) {
                Builder builder = new Builder(this);
                builder.setTitle(R.string.overwrite_title);
                builder.setMessage(R.string.overwrite_message);
                builder.setIcon(android.R.drawable.alert_light_frame);
                builder.setPositiveButton(R.string.yes_button,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                saveFile();
                            }
                        });

                builder.setNegativeButton(R.string.no_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                ;
                            }
                        });
                builder.show();

            } else {
                saveFile();
            }

        }

    }

    private void saveFile() {
        // The codepage is read from the spinner's current entry in codepageHistory and replaces
        // the working codepage before writeFile starts.
        if (codepageHistory != null && codepageHistory.length > codepageSpinner.getSelectedItemPosition() - 1) {
            codepage = codepageHistory[codepageSpinner.getSelectedItemPosition()];
        }
        // writeFile runs on a background thread, and its outcome comes back as message 12 or 2.
        FileSaveActivity.writeFile(EditorActivity.getDocumentManager()
                .getCurrentDocument(), currentPath, codepage, fileNameEdit
                .getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new-directory item opens a dialog that takes a name. OK starts createDirectory in
        // currentPath, whose result comes back as message 14 or -101.
        if (item.getItemId() == R.id.newDirectory) {
            Builder builder = new Builder(this);
            builder.setTitle(R.string.file_create_dir);

            final EditText input = new EditText(this);
            input.setTypeface(Typeface.MONOSPACE);
            builder.setView(input);
            builder.setPositiveButton(R.string.ok_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            Editable value = input.getText();
                            String dirName = value.toString();
                            createDirectory(currentPath, dirName);
                        }
                    });

            builder.setNegativeButton(R.string.cancel_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        // Every item still reaches the base handler, which handles sorting and home.
        return super.onOptionsItemSelected(item);
    }

    
/**
 * Runs on a new thread locked on messageHandler, so only one of these FTP calls runs at a time.
 * callId is captured at start. If it has changed once the lock is held and the connection is up,
 * the call logs out without a message, and each later message is sent only while callId is
 * unchanged.
 */
public static void createDirectory(final String currentPath, final String dirName) {
	new Thread() {
		public void run() {
			final int id = callId;
			synchronized (messageHandler) {
				if (connect(id) == false) return;
				try {
					if (id != callId) {
						ftpClient.logout();
						ftpClient.disconnect();
						return;
					}
					// A false reply and an IOException both report -101.
					if (!ftpClient.makeDirectory(dirName)) {
						if (id == callId) messageHandler.sendEmptyMessage(-101);
						ftpClient.logout();
						ftpClient.disconnect();
						return;
					}
					if (id == callId) messageHandler.sendEmptyMessage(14);
					ftpClient.logout();
					ftpClient.disconnect();
				} catch(IOException e) {
					if (id == callId) messageHandler.sendEmptyMessage(-101);
					// After an IOException only disconnect is tried, and its own failure is
					// ignored.
					try { ftpClient.disconnect(); } catch (IOException e2) {}
					return;
				}
			}
		}
	}.start();
}

    
/**
 * Uses the same thread, lock and callId checks as createDirectory. The document text is encoded
 * with codepage and streamed to fileName. Message 12 reports success and 2 reports any failure.
 */
public static void writeFile(final  Document currentDocument, final String currentPath, final String codepage, final String fileName) {
	(new Thread() {
		public void run() {
			final int id = callId;
			synchronized (messageHandler) {
				if(connect(id) == false) return; 
				try {
					if (id != callId) {
						ftpClient.logout();
						ftpClient.disconnect();
						return;
					}
					// storeFileStream returns null when the server refuses the upload, which is
					// reported as 2.
					OutputStream ftpOutputStream = ftpClient.storeFileStream(fileName);
					OutputStreamWriter outputStreamWriter;
					if (ftpOutputStream != null) {
						outputStreamWriter = new OutputStreamWriter(ftpOutputStream, codepage);
						outputStreamWriter.write(currentDocument.getText());
						// The stream must be closed before completePendingCommand, which reads the
						// server's final reply to the transfer.
						outputStreamWriter.close();
						if (!ftpClient.completePendingCommand()) {
							if (id == callId)messageHandler.sendEmptyMessage(2);
							ftpClient.logout();
							ftpClient.disconnect();
							return;
						}
						if(id == callId) messageHandler.sendEmptyMessage(12);
						ftpClient.logout();
						ftpClient.disconnect();
					} else {
						if (id == callId) {messageHandler.sendEmptyMessage(2);}
						ftpClient.logout();
						ftpClient.disconnect();
					}
				} catch (Exception e) {
					// Any exception, such as an UnsupportedEncodingException from the writer for
					// an unknown codepage, reports 2 and drops the connection.
					if (id == callId) messageHandler.sendEmptyMessage(2);
					try { ftpClient.disconnect(); } catch (IOException e2) {}
				}
			}
		}
	}).start();
}

}

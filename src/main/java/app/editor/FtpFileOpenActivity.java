/*
 * Lets the user pick a file on the FTP server and hands it back to the caller. Tapping a directory
 * lists it; tapping a file downloads it on a worker thread into the static downloadedData, and the
 * activity then finishes with the file name and chosen codepage in its result. Startup opens the
 * login dialog, and every outcome returns through the handler built in onCreate. That handler
 * shows the list, reopens the login dialog after connection or login errors, or reloads the
 * directory after a failed transfer.
 */
package app.editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.seldaria.anwriter.R;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFileOpenActivity extends FtpBrowserActivity {
	
	protected void prepareUi() {};
	
	static String downloadedName = ""; 
	// The editor takes the downloaded bytes from here: a result intent holds far less than the
	// 4 MB a download may have.
	public static byte[] downloadedData = new byte[0];
	
	/**
	 * The listing's size is checked only after the transfer stream is opened. Anything over
	 * 4000000 bytes drops the session and posts -102.
	 */
	public static void downloadFile(final String fileName, final long size) {
		new Thread() {

			@Override
			public void run() {
				
				int thisCallId = callId;
				synchronized (messageHandler) {
				if (connect(thisCallId)) {
					try {
						InputStream is = ftpClient.retrieveFileStream(fileName);
							if (size > 4000000L/*max file size to load*/) {
								if (thisCallId == callId) {
									messageHandler.sendEmptyMessage(-102);
								}
								ftpClient.logout();
								ftpClient.disconnect();
								return;
							}
							// A thread whose screen stopped while it waited for the lock quits
							// before reading any bytes.
							if (thisCallId != callId) {
								ftpClient.logout();
								ftpClient.disconnect();
								return;
							}
							ArrayList<Byte> byteList = new ArrayList<Byte>();
							int b = 0;
							// Reads one byte at a time into boxed Bytes until the end of the
							// stream, then copies them into an array of the exact length.
							while ((b = is.read()) != -1) {
								byteList.add((byte)b);
							}
							is.close();
							final int fileSize = byteList.size();
							byte[] data = new byte[fileSize];
							for (int i = 0; i< fileSize; i++) data[i] = byteList.get(i);
							// The data and name are stored before the transfer reply is checked,
							// so a failed completion leaves them set while -102 is posted.
							downloadedData = data;
							downloadedName = fileName;
							// Once the stream is closed, the server's final transfer reply must be
							// read before logout; false means the transfer did not complete.
							if(!ftpClient.completePendingCommand()) {
								if (thisCallId == callId) messageHandler.sendEmptyMessage(-102);
								ftpClient.logout();
								ftpClient.disconnect();
								return;
							}
						if (thisCallId == callId) {
							messageHandler.sendEmptyMessage(16);
						}
						ftpClient.logout();
						ftpClient.disconnect();
					} catch (Exception e) {
						if (thisCallId == callId) messageHandler.sendEmptyMessage(-102);
						try { ftpClient.disconnect(); } catch (Exception e2) {}
					}
				}
				}
			}
		}.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// fileList is only set inside super.onCreate, so the click listener must be attached after
		// that call.
		prepareUi();
		super.onCreate(savedInstanceState);

		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FTPFile item = (FTPFile) parent.getItemAtPosition(position);

				// Directories without user read permission are ignored. For example, currentPath
				// /home and entry docs lead to a listing of /home/docs.
				if (item.isDirectory() && item.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)) {
					currentDir = currentPath+pathSeparator+item.getName();
					showProgress();
					listFtpDirectory(currentDir);
				} else if (item.isFile()) {
					downloadFile(item.getName(), item.getSize());
				}
			}
		});

		// Assigned before the login dialog opens, because the dialog's OK button starts a listing
		// that locks on this handler and posts to it.
		messageHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 10: // directory listing complete
					FileListAdapter adapter = new FileListAdapter(FtpFileOpenActivity.this, FtpFileOpenActivity.this.fileEntries);
					showList();
					FtpFileOpenActivity.this.fileList.setAdapter(adapter);
					FtpFileOpenActivity.this.pathView.setText(FtpFileOpenActivity.this.currentPath);
					break;
				case 0: // connection error
					Toast.makeText(FtpFileOpenActivity.this, getString(R.string.ftp_error_connection)+FtpFileOpenActivity.this.host, Toast.LENGTH_LONG).show();
					new LoginDialogFragment().show(getFragmentManager(), "login");
					break;
				case 1: // login error
					Toast.makeText(FtpFileOpenActivity.this, R.string.ftp_error_login, Toast.LENGTH_LONG).show();
					new LoginDialogFragment().show(getFragmentManager(), "login");
					break;
				case 2:
				case -102: // transfer error
					Toast.makeText(FtpFileOpenActivity.this, R.string.ftp_error_write, Toast.LENGTH_LONG).show();
					showProgress();
					listFtpDirectory(currentPath);
					break;
				case 14: // reload the current directory
					showProgress();
					listFtpDirectory(currentPath);
					break;
				case 16: // file downloaded
					showProgress();
					Intent result = new Intent();
					result.putExtra(fileNameKey, downloadedName);
					// The codepage selected in the spinner goes to the caller along with the name,
					// while the bytes stay in downloadedData.
					result.putExtra(codepageKey, codepageHistory[codepageSpinner.getSelectedItemPosition()]);
					setResult(RESULT_OK, result);
					finish();
					break;
				case -101: // directory could not be created
					Toast.makeText(FtpFileOpenActivity.this, getString(R.string.file_create_dir_cant), Toast.LENGTH_LONG).show();
					showProgress();
					listFtpDirectory(currentPath);
					break;
				case -100: // login cancelled
					Toast.makeText(FtpFileOpenActivity.this, R.string.ftp_login_cancelled, Toast.LENGTH_LONG).show();
					result = new Intent();
					setResult(RESULT_CANCELED, result);
					finish();
					break;
				}
			};
		};
		showProgress();
		new LoginDialogFragment().show(getFragmentManager(), "login");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

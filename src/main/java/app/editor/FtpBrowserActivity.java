/*
 * Holds the FTP session settings and one shared FTPClient in static fields, and runs each server
 * call on a new background thread. Results come back through messageHandler as integer codes: 10
 * means the listing is ready, 0 a connection failure and 1 a login failure. Every operation
 * connects, logs in, moves to currentPath, does its work, then logs out and disconnects, so no
 * session outlives one operation. Threads lock on the handler so only one uses the client at a
 * time. A subclass must assign messageHandler before the first listing starts.
 */
package app.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldaria.anwriter.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpBrowserActivity extends FileBrowserActivity {

	public static Handler messageHandler;
	
	/**
	 * Generation counter: a thread copies it when it starts and posts only while the copy still
	 * matches, so raising it in onStop silences every thread already running.
	 */
	public static int callId = 1;

	public static String pathSeparator = "/";
	
	protected static FTPFile[] fileEntries;

	public static String host = "";
	public static String user = "";
	public static String password = "";
	public static String currentPath = pathSeparator;
	public static String rootPath = pathSeparator;
	public static int port = FTP.DEFAULT_PORT;
	public static boolean storeCredentials;
	
	protected ProgressBar progressBar;
	
	protected TextView pathView;

	protected static FTPClient ftpClient;
	

	@Override
	protected void refreshList() {
		showProgress();
		listFtpDirectory(currentPath);
	}

	public static void listFtpDirectory(final String path) {
		// Captured once, so the lock and the replies use the handler that was current at call time
		// even if messageHandler is replaced later.
		final Handler h = messageHandler;
		new Thread() {
			public void run() {
				int thisCallId = callId;
				// All threads share ftpClient, so locking here runs their connect, list and
				// disconnect steps one after another.
				synchronized(h) {
				if (connect(thisCallId)) {
					try {
						ftpClient.changeWorkingDirectory(path);

						FTPFile[] files = ftpClient.listFiles();
						// Entries are taken only when the LIST reply is a positive completion;
						// otherwise the previous fileEntries stay and code 0 is posted.
						if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) && files != null) {
							int oldLength = 0;
							fileEntries = new FTPFile[files.length + oldLength];
							for (int i = 0; i < files.length; i++) {
								fileEntries[i + oldLength] = files[i];
							}
							// fileEntries is replaced and sorted before code 10 is posted, so the
							// handler always reads the new array.
							Arrays.sort(fileEntries, new FileEntryComparator());
							// The server's own form of the working directory replaces the
							// requested path, and this is what the path view later shows.
							currentPath = ftpClient.printWorkingDirectory();
							if (thisCallId == callId) h.sendEmptyMessage(10);
						} else if (thisCallId == callId) {
							h.sendEmptyMessage(0);
						}
						ftpClient.logout();
						ftpClient.disconnect();
					} catch (IOException e) {
						if (thisCallId == callId) h.sendEmptyMessage(0);
						try { ftpClient.disconnect(); } catch (IOException e2) {}
					} catch (Exception e) {
						if (thisCallId == callId) h.sendEmptyMessage(0);
						try { ftpClient.disconnect(); } catch (IOException e2) {}
					}
				}
				}
			}
		}.start();

	}

	/**
	 * Returns true with the client logged in, in passive mode and in currentPath. When it returns
	 * false it has already posted 0 for a failed connection or reply, or 1 for refused
	 * credentials. A refused login also clears password, so the login dialog reopens with that
	 * field empty. A client still connected from an earlier call is reused without reconnecting.
	 */
	public static boolean connect(int thisCallId) {
		if (ftpClient == null) ftpClient = new FTPClient();
		try {
			if(!ftpClient.isConnected()) ftpClient.connect(host, port);
			if(!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				ftpClient.disconnect();
				if (thisCallId == callId) messageHandler.sendEmptyMessage(0);
				return false;
			}
			if(!ftpClient.login(user, password)) {
				ftpClient.logout();
				ftpClient.disconnect();
				if (thisCallId == callId) {
					password= "";
					messageHandler.sendEmptyMessage(1);
				}
				return false;
			}
			// Passive mode has the client open each data connection, and it is set before any
			// listing or transfer.
			ftpClient.enterLocalPassiveMode();
			ftpClient.changeWorkingDirectory(currentPath);
			return true;
		} catch (Exception e1) {
			if (thisCallId == callId) messageHandler.sendEmptyMessage(0);
			try { if (ftpClient != null && ftpClient.isConnected()) ftpClient.disconnect();
			} catch (Exception e) {}
			return false;
		}
	}

	public void showProgress() {
		fileList.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void showList() {
		fileList.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
			
		progressBar = (ProgressBar) findViewById(R.id.ftpListProgressBar);
		
		pathView = (TextView)findViewById(R.id.ftp_path_view);
		pathView.setText(rootPath);
		
		this.fileList = (ListView)findViewById(R.id.directoryListView);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		callId++;
		Log.v("anWriter", "Callid:"+callId);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	
	}

	/**
	 * Prefills the session fields from the statics. OK writes them back and lists the entered
	 * directory, while Cancel posts -100. Touches outside the dialog do not close it, so the user
	 * has to press one of the buttons.
	 */
	public static class LoginDialogFragment extends DialogFragment {

		TextView hostField;
		TextView portField;
		TextView userField;
		TextView passField;
		TextView dirField;
		CheckBox storeCheckBox;
		
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ftp_title);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.ftp_dialog, null);
			builder.setView(v);
			hostField = (TextView) v.findViewById(R.id.ftpHostField);
			userField = (TextView) v.findViewById(R.id.ftpUserField);
			passField = (TextView) v.findViewById(R.id.ftpPassField);
			portField  = (TextView) v.findViewById(R.id.ftpPortField);
			dirField  = (TextView) v.findViewById(R.id.ftpDirField);
			storeCheckBox = (CheckBox) v.findViewById(R.id.ftpStoreCheckBox);

			hostField.setText(host);
			userField.setText(user);
			passField.setText(password);
			portField.setText(String.valueOf(port));
			dirField.setText(currentPath);
			storeCheckBox.setChecked(storeCredentials);
 			
			builder.setPositiveButton(R.string.ftp_positive_button, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					host = hostField.getText().toString();
					user = userField.getText().toString();
					password = passField.getText().toString();
					currentPath = dirField.getText().toString();
					storeCredentials = storeCheckBox.isChecked();
					try {
						// A port that does not parse leaves port at its previous value.
						port = Integer.parseInt(portField.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "Error parsing port number, using default:21", Toast.LENGTH_SHORT).show();
					}
					
					listFtpDirectory(currentPath);
				}
			});
			builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					messageHandler.sendEmptyMessage(-100);
					dialog.dismiss();
				}
			});
			Dialog d = builder.create();
			d.setCanceledOnTouchOutside(false);
			return d;
		}
	}
	
    /**
     * Orders null entries last, then '.' first, then '..', then directories before files, then by
     * sortMode. For example, in name mode the entries file b.txt, directory A, '..' and file a.txt
     * sort to '..', A, a.txt, b.txt. Entries that are neither directories nor files, such as
     * links, skip the directory rule.
     */
    public static class FileEntryComparator implements Comparator<FTPFile>{
    	
    	public FileEntryComparator() {
			super();
		}

		@Override
    	public int compare(FTPFile f1, FTPFile f2) {
			if (f1 == null) return 1;
			if (f2 == null) return -1;
			
			if (f1.getName().equals(".")) return -1;
			if (f2.getName().equals(".")) return 1;
			if (f1.getName().equals("..")) return -1;
			if (f2.getName().equals("..")) return 1;
			if (f1.isDirectory() && f2.isFile()) return -1;
			if (f1.isFile() && f2.isDirectory()) return 1;
			// sort mode 0: by name, 1: by date, newest first
			switch (sortMode) {
			case 0:
				return f1.getName().compareToIgnoreCase(f2.getName());
			case 1:
				// An entry without a timestamp counts as the oldest.
				long time1 = f1.getTimestamp() == null ? 0 : f1.getTimestamp().getTimeInMillis();
				long time2 = f2.getTimestamp() == null ? 0 : f2.getTimestamp().getTimeInMillis();
				// The larger timestamp is newer and returns -1, so it comes first.
				if (time1-time2 > 0) return -1;
				if (time1-time2 < 0) return 1;
				return 0;
			}
            // Any other sortMode treats the two entries as equal, so only the rules above order
            // them.
            return 0;
    	}
    	
    };
}

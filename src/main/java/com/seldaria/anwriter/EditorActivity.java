package com.seldaria.anwriter;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.seldaria.anwriter.editview.SyntaxEditText;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.editor.Document;
import app.editor.DocumentListAdapter;
import app.editor.FileBrowserActivity;
import app.editor.FileOpenActivity;
import app.editor.FileSaveActivity;
import app.editor.FtpBrowserActivity;
import app.editor.FtpFileOpenActivity;
import app.editor.SettingsActivity;
import edit.EditAction;
import syntax.SyntaxParser;

public class EditorActivity extends AppCompatActivity implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener{

    protected static DocumentSettings settings;

    protected static EditorActivity instance;

    protected DocumentListAdapter filesAdapter;

    protected ArrayList<Document> documentList;

    public static void setDocumentManager(DocumentSettings s){
    	settings = s;
    }
	protected boolean navigationShown = false;

	protected ListView filesList;

	protected ImageButton topButton;

	protected ImageButton bottomButton;

	protected ImageButton backButton;
	protected ImageButton forwardButton;

	protected ImageButton contextMenuButton;

	protected ImageButton selectButton;

	protected ImageButton toggleNavButton;

	protected ImageButton closeToolsButton;

	protected LinearLayout statusBarLayout;

	protected LinearLayout statusBarNavLayout;

	protected ImageButton editSpellButton;

	protected ImageButton editViewButton;

	protected ImageButton shiftLeftButton;

	protected ImageButton shiftRightButton;

	protected ImageButton selectAllButton;

	protected ActionBarDrawerToggle drawerToggle;

	protected SyntaxEditText editView;

	public EditText searchEditText;

	protected EditText replaceEditText;

	protected ImageButton closeSearchButton;

	protected View searchButton;

	protected View replaceButton;

	protected View replaceAllButton;
	public boolean searchVisible = false;

	protected TextView completionsView;

	protected int textColor = Color.WHITE;

	protected int grayColor = Color.GRAY;

	protected int highlightColor = Color.argb(100, 50, 50, 50);
	protected int normalColor = grayColor;
	protected LinearLayout searchLayout;
	protected LinearLayout toolsLayout;
	protected DrawerLayout drawerLayout;
	protected boolean defaultEnabled = true;
	protected boolean editorLoaded = true;
	protected Intent lastIntent = null;
	/**
	 * These are the request codes matched in onActivityResult.
	 */
	protected final int openFileRequest = 1;
	protected final int saveAsRequest = 2;
	protected final int settingsRequest = 3;
	protected final int viewRequest = 4;
	protected final int ftpSaveRequest = 5;
	protected final int ftpOpenRequest = 6;
	/**
	 * Counts the results, so the first result makes it 1.
	 */
	protected int resultCount = 0;
	protected long lastBackPress = 0;
	protected String providerAuthority = "com.seldaria.anwriter.provider";
	protected void onSaveFtp(){

		Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
		Intent in = new Intent(this, FileSaveActivity.class);
		in.putExtra(FileBrowserActivity.fileNameKey, doc.getFileName());
		in.putExtra(FileBrowserActivity.filePathKey, doc.getPath());
		in.putExtra(FileBrowserActivity.codepageKey, doc.getCodepage());
		in.putExtra(FileBrowserActivity.defaultCodepageKey, settings.getCharset());
		in.putExtra(FileBrowserActivity.dirsHistoryKey, settings.getDirectories().toArray(new String[settings.getDirectories().size()]));
		in.putExtra(FileBrowserActivity.lastSaveDirKey, settings.getCurrentPath());
		in.putExtra(FileBrowserActivity.extensionsKey, settings.getAllExtensions());
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, ftpSaveRequest);

	}


	protected void onOpenFtp(){

		Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
		Intent in = new Intent(this, FtpFileOpenActivity.class);
		in.putExtra(FileBrowserActivity.codepageKey, doc.getCodepage());
		in.putExtra(FileBrowserActivity.defaultCodepageKey, settings.getCharset());
		in.putExtra(FileBrowserActivity.dirsHistoryKey, settings.getDirectories().toArray(new String[settings.getDirectories().size()]));
		in.putExtra(FileBrowserActivity.extensionsKey, settings.getAllExtensions());
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, ftpOpenRequest);

	}

	protected String getProviderAuthority(){
		return providerAuthority;
	}
	/**
	 * The help screen is opened by the subclass, which calls this first.
	 */
	public void onHelp(){

	}
	public void onAbout(){
		onHelp();
	}
	/**
	 * The new document is appended and made current. editorLoaded is cleared after
	 * refreshFileList, so the load below does not save into it.
	 */
	public void openNewDocument(){

		settings.createNewDocument();
		settings.setCurrentIndex(settings.getDocuments().size()-1);
		refreshFileList();
		editorLoaded = false;
		openDocument(settings.getCurrentIndex());
		EditorActivity.getDocumentManager().saveDocuments();

		if(EditorActivity.getDocumentManager().getDocuments().size()>10){
			showOldFilesDialog();
		}

	}

	public void onOpenFile(){

		Intent in = new Intent(this, FileOpenActivity.class);
		in.putExtra(FileBrowserActivity.fileNameKey, settings.getCurrentDir());
		in.putExtra(FileBrowserActivity.filePathKey, settings.getCurrentDir());
		in.putExtra(FileBrowserActivity.codepageKey, settings.getCharset());
		in.putExtra(FileBrowserActivity.defaultCodepageKey, settings.getCharset());
		in.putExtra(FileBrowserActivity.dirsHistoryKey, settings.getDirectories().toArray(new String[settings.getDirectories().size()]));
		in.putExtra(FileBrowserActivity.extensionsKey, settings.getAllExtensions());
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, openFileRequest);

	}


	public void onSettings(){

		saveState();
		Intent in = new Intent(this, SettingsActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, settingsRequest);

	}


	/**
	 * The static state survives activity recreation, so it is built only once per process.
	 */
	protected void ensureDocumentManager() {
		if(settings == null) settings = new DocumentSettings(getPreferences(MODE_PRIVATE), this);
	}


	public boolean isDrawerOpen() {
		return (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerVisible(Gravity.START));
	}
	protected Pattern searchPattern;

	protected Matcher searchMatcher;
	public void clearSearch(){
		searchMatcher = null;
		searchPattern = null;
	}
	public void toggleSearchBar(){
		if(!searchVisible){
			searchLayout.setVisibility(View.VISIBLE);
			searchVisible = true;
			searchEditText.requestFocus();
		}
		else{
			searchLayout.setVisibility(View.GONE);
			searchVisible = false;
			editView.requestFocus();
			// Closing the bar drops the cached search, so reopening it starts fresh from the
			// cursor.
			clearSearch();
		}

	}
	public void toggleToolsBar(){
		if(settings.toolsBar){
			toolsLayout.setVisibility(View.GONE);
			settings.toolsBar = false;
			editView.requestFocus();
		}
		else{
			toolsLayout.setVisibility(View.VISIBLE);
			settings.toolsBar = true;
		}

	}

	public void highlightSelectButton(){
		if(selectButton != null) selectButton.setBackgroundColor(highlightColor);
	}
	public void resetSelectButtonColor(){
		selectButton.setBackgroundColor(normalColor);
	}

	protected Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {

			// Delegating keeps the normal crash and exit behaviour. The toast alone would not end
			// the process, and on a thread without a looper it throws.
			try { Toast.makeText(getApplicationContext(), "There is error in editor, possible, out of memory", Toast.LENGTH_LONG).show(); }
			finally { previousExceptionHandler.uncaughtException(t, e); }

		}
	};
    protected Thread.UncaughtExceptionHandler previousExceptionHandler;
	public void toggleDrawer(){

		if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
		else {
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	/**
	 * Builds a new adapter from an array taken from the document list at this moment. Any change
	 * to that list needs this call again before the list shows it. The flag is cleared so the
	 * reload below does not save the editor over the current document.
	 */
	public void refreshFileList(){
		editorLoaded = false;
		filesAdapter =new DocumentListAdapter(this, settings.getDocuments().toArray(new Document[settings.getDocuments().size()]));
		filesList.setAdapter(filesAdapter);
		((BaseAdapter)filesList.getAdapter()).notifyDataSetChanged(); filesList.invalidate();
		openDocument(settings.getCurrentIndex());
		
	}

	/**
	 * Copies the editor's text, cursor, scroll and parser into the current document. The
	 * selection start is stored only while selecting.
	 */
	public void saveState(){
		SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
		Document doc = settings.getCurrentDocument();
		doc.setText(editor.getText());
		doc.currentLine = editor.identityLine(editor.getCurrentLineNum());
		doc.cursorPos = editor.identityColumn(editor.getCursorPos(), editor.getCurrentLineNum());
		doc.leftScroll= editor.getLeftScroll();
		doc.topScroll = editor.getTopScroll();
		doc.setSelection(editor.isSelecting());
		if(editor.isSelecting()){
			doc.setSelectionStartLine(editor.getStartSelLine()); doc.setSelectionStartPos(editor.getStartSelPos());
		}
		doc.parser = editor.document;
	}
	/**
	 * The pattern is compiled case-insensitive with DOTALL and cached with its matcher until
	 * clearSearch runs. That happens on search text change, document switch, closing the bar
	 * and replaceAll. Returns false only for an empty or invalid pattern. "Nothing found" still
	 * returns true.
	 */
	protected boolean findNext(){
		if(searchPattern == null || searchMatcher == null){
			if (searchEditText.getText().toString().equals("")) { Toast.makeText(this, getString(R.string.search_empty_string), Toast.LENGTH_LONG).show(); return false; }
			try{
				searchPattern = java.util.regex.Pattern.compile(searchEditText.getText().toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
			}catch(Exception e){
				Toast.makeText(this, getString(R.string.search_error_re)+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();return false; 
			}
			searchMatcher = searchPattern.matcher(editView.getText());
			// The first search after compiling starts at the cursor offset, so text above the
			// cursor is only searched after wrapping.
			searchMatcher.region(editView.offsetOf(editView.getCurrentLineNum(), editView.getCursorPos()), editView.getText().length());
		}
		// Later calls continue after the previous match. When nothing remains, the region is reset
		// to the whole text and one more attempt is made from offset 0.
		if(!searchMatcher.find()){
			searchMatcher.region(0, editView.getText().length());
			if(!searchMatcher.find()){
				Toast.makeText(this, getString(R.string.search_nothing_found), Toast.LENGTH_SHORT).show();
				editView.retryFocus = true;
				return true;
			}
		}
		// The match is shown as a selection from start to end, which replaceCurrent then replaces.
		editView.startSelection();
		editView.setCurrentLine(editView.lineAtOffset(searchMatcher.start()));
		editView.setCursorPos(editView.toLineOffset(searchMatcher.start()));
		editView.scrollToSelection(editView.lineAtOffset(searchMatcher.end()), editView.toLineOffset(searchMatcher.end()));
		searchEditText.requestFocus();
		editView.retryFocus = true;
		return true;
	}

	/**
	 * Uses the groups of the last findNext match, so it relies on the search cache not having been
	 * cleared since then.
	 */
	protected boolean replaceCurrent(){
		String out = replaceEditText.getText().toString();
		// "\1".."\9" insert the text of that group and "\l1".. insert its length. A group that
		// took no part makes group(i) null. The exception is swallowed and that group and every
		// later group stay as typed. With no cached matcher, nothing is substituted.
		try{
			int cnt = searchMatcher.groupCount();
			for(int i=1; i<=cnt; i++){
				out = out.replace("\\"+i, searchMatcher.group(i));
				out = out.replace("\\l"+i, ""+searchMatcher.group(i).length());
			}
		}catch(Exception e){
		}
		// Order matters here. "\n" becomes a newline first, and then a backslash followed by that
		// newline is turned back into a literal "\n". So typing a\\nb gives a, backslash, n, b,
		// while a\nb gives a line break. The same pairing is used for "\t".
		out = out.replace("\\n", "\n");
		out = out.replace("\\\n", "\\n");
		out = out.replace("\\t", "\t");
		out = out.replace("\\\t", "\\t");
		// Replaces only while a selection exists, which is normally the one findNext left. Without
		// a selection this does nothing and still returns true.
		if(editView.isSelecting()) {
			editView.beginGroup();
			editView.deleteSelection();
			editView.insertText(out, editView.getCursorPos(), editView.getCurrentLineNum());
			editView.endGroup();
		}
		
		return true;
	}
	/**
	 * Every match is first recorded as an insert plus a delete, with line/pos pairs taken from the
	 * unedited text, and only then are they applied. Applying them later avoids changing the text
	 * while the matcher is still scanning it.
	 */
	protected boolean replaceAll(){
		String out = replaceEditText.getText().toString();
		try{
			int cnt = searchMatcher.groupCount();
			for(int i=1; i<=cnt; i++){
				out = out.replace("\\"+i, searchMatcher.group(i));
				out = out.replace("\\l"+i, ""+searchMatcher.group(i).length());
			}
		}catch(Exception e){
		}
		out = out.replace("\\n", "\n");
		out = out.replace("\\\n", "\\n");
		out = out.replace("\\t", "\t");
		out = out.replace("\\\t", "\\t");
		clearSearch(); editView.clearSelection();
		if (searchEditText.getText().toString().equals("")) { Toast.makeText(this, getString(R.string.search_empty_string), Toast.LENGTH_LONG).show(); return false; }
		try{
			searchPattern = java.util.regex.Pattern.compile(searchEditText.getText().toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
		}catch(Exception e){
			Toast.makeText(this, getString(R.string.search_error_re)+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();return false; 
		}
		searchMatcher = searchPattern.matcher(editView.getText());
		List<EditAction> arr = new ArrayList<EditAction>();
		while(searchMatcher.find()){
			// The replacement template is rebuilt from the raw field for each match, so "\1" takes
			// this match's group 1 and not the previous one's.
			out = replaceEditText.getText().toString();
			try{
				int cnt = searchMatcher.groupCount();
				for(int i=1; i<=cnt; i++){
					out = out.replace("\\"+i, searchMatcher.group(i));
					out = out.replace("\\l"+i, ""+searchMatcher.group(i).length());
				}
			}catch(Exception e){
			}
			out = out.replace("\\n", "\n");
			out = out.replace("\\\n", "\\n");
			out = out.replace("\\t", "\t");
			out = out.replace("\\\t", "\\t");
			// The insert goes at the match start. After reversal it runs once the delete has
			// already removed start..end.
			arr.add(editView.new AddText(editView.lineAtOffset(searchMatcher.start()), editView.toLineOffset(searchMatcher.start()), out, false));
			arr.add(editView.new RemoveEdit(editView.lineAtOffset(searchMatcher.start()), editView.toLineOffset(searchMatcher.start()), editView.lineAtOffset(searchMatcher.end()), editView.toLineOffset(searchMatcher.end())));
		}
		// The whole batch becomes one undo group, so a single undo reverts every replacement.
		editView.beginGroup();
		// Applies the actions backwards, from the last match to the first. For each match the
		// delete (recorded second) runs before its insert. Going from the end keeps the earlier
		// recorded positions valid. Example: "ab" matched at offsets 3 and 10 and replaced by
		// "xyz" gives an edit at 10 first and then at 3; the other order would shift the second
		// match by one.
		for(int i = arr.size()-1; i>=0; i--){
			arr.get(i).apply();
			editView.addCommand(arr.get(i));
		}
		editView.endGroup();
		return true;
	}
	/**
	 * The editor content goes into the document before any write. A never-saved document goes to
	 * the save-as screen instead. The saved flag is set only when the write succeeds.
	 */
	public void saveDocument(){
		Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
		saveState();

		if (!doc.isNew()) {
			Toast.makeText(this, getString(R.string.save_file), Toast.LENGTH_SHORT).show();
			SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
			String data = editor.getText().toString();
			boolean ok = settings.writeFile(doc.getPath(), data, doc.getCodepage(), doc.lineBreak);
			if (!ok) { Toast.makeText(this, getString(R.string.save_error)+settings.getLastError()+doc.getPath(), Toast.LENGTH_SHORT).show(); }
			else {
				doc.setSaved(true);
			}
			showFileInfo(doc);
			((BaseAdapter)filesList.getAdapter()).notifyDataSetChanged();
			EditorActivity.getDocumentManager().saveDocuments();
		}
		else {
			saveDocumentAs(doc);
		}
	}

	protected void showPhpUpgradeDialog() {

		AlertDialog.Builder a = new AlertDialog.Builder(EditorActivity.this);
		a.setTitle(R.string.php_free_head);
		a.setView(R.layout.php_free);
		a.setPositiveButton(R.string.no_thanks_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		});
		a.setNegativeButton(R.string.get_full_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldaria.anwriter.pro")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ansmsoft.anwriter.pro")));
				}
				dialog.cancel();
			}

		});
		a.show();

	}

	protected void showRateDialog() {

		AlertDialog.Builder a = new AlertDialog.Builder(EditorActivity.this);
		a.setTitle(R.string.rate_head);
		TextView tw = new TextView(this);
		tw.setPadding(40,20,40,20);
		tw.setText(R.string.rate_us);
		a.setView(tw);
		a.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DocumentSettings.isRated = true;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldaria.anwriter")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ansmsoft.anwriter")));
				}
				dialog.cancel();
			}

		});
		a.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		});
		a.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DocumentSettings.isRated = true;
				dialog.cancel();
			}
		});
		a.show();

	}
	protected void showOldFilesDialog() {

		if(!DocumentSettings.oldFilesDialogShown){
			AlertDialog.Builder a = new AlertDialog.Builder(EditorActivity.this);
			a.setTitle(R.string.old_files_head);
			TextView tw = new TextView(this);
			tw.setPadding(40,20,40,20);
			tw.setText(R.string.old_files_message);
			a.setView(tw);
			a.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {dialog.cancel();
				}
			});
			drawerLayout.openDrawer(Gravity.LEFT);
			a.show();
			DocumentSettings.oldFilesDialogShown = true;
		}

	}
	/**
	 * Runs on every activity result, cancelled ones included. The subclass counts the results in
	 * resultCount and shows the rate dialog or an ad; nothing has to happen before that here.
	 */
	protected void onPrepareResult(){

	}
	/**
	 * The document at the index of after (taken before the close) is loaded; if that index falls
	 * beyond the list after the close, document 0 is loaded instead.
	 */
	public void closeDocument(Document toClose, Document after){

		int afterAt = settings.getDocuments().indexOf(after);
		int closeAt = settings.getDocuments().indexOf(toClose);
		settings.removeDocument(closeAt);
		if(closeAt<afterAt) afterAt--;

		refreshFileList();
		editorLoaded = false;
		if(afterAt<settings.getDocuments().size()){
			openDocument(afterAt);
		}
		else{
			openDocument(0);
		}
		EditorActivity.getDocumentManager().saveDocuments();

	}

	protected void showFileInfo(Document doc){
		((TextView)findViewById(R.id.fileNameView)).setText(doc.getFileName());
		((TextView)findViewById(R.id.filePathView)).setText(doc.getPath());
		File fi = new File(doc.getPath());
		((TextView)findViewById(R.id.fileSizeView)).setText(String.valueOf(fi.length()));

	}

	/**
	 * The editor state is saved first, because loading the new document changes the current index.
	 * Duplicates are detected by canonical path. A path that cannot be made canonical never counts
	 * as the same file.
	 */
	protected void openFileFromPath(String path, String encoding){

		saveState();
		StringBuilder content;
		Document doc = new Document(path, encoding, "", this);
		content = settings.readFile(doc);
		if (content != null) {
			boolean isDup = false;
			int dupIndex = 0;
			for(int i=0; i<settings.getDocuments().size(); i++){
				File newF = new File(path);
				File oldF = new File(settings.getDocuments().get(i).getPath());
				boolean isSame = false;
				try {
					isSame = newF.getCanonicalPath().equals(oldF.getCanonicalPath());
				} catch (Exception e) {}
				if(isSame){
					isDup = true; dupIndex = i;
					break;
				}
			}
			// An already open file is re-read into its existing tab instead of adding a second
			// one. The editor is refreshed directly only when that tab is current.
			if(isDup){
				Toast.makeText(this, getString(R.string.open_reread), Toast.LENGTH_SHORT).show();
				settings.getDocuments().get(dupIndex).setText(content.toString());
				settings.getDocuments().get(dupIndex).setCodepage(doc.getCodepage());
				settings.getDocuments().get(dupIndex).lineBreak = doc.lineBreak;
				if(dupIndex==EditorActivity.getDocumentManager().getCurrentIndex()) {
					editView.setText(EditorActivity.getDocumentManager().getCurrentDocument().getText());
					editView.setCurrentLine(editView.identityLine(EditorActivity.getDocumentManager().getCurrentDocument().currentLine));
				}
				refreshFileList();
				filesList.setSelection(dupIndex);
				openDocument(dupIndex);
				return;
			}

			doc.setText(content.toString());
			doc.setSaved(true); settings.getDocuments().add(doc);
			refreshFileList();
			EditorActivity.getDocumentManager().saveDocuments();
			filesList.setSelection(settings.getDocuments().size()-1);
			openDocument(settings.getDocuments().size()-1);
			doc.parser.parseText(doc.getText(), editView);
		} else {
			Toast.makeText(this, getString(R.string.open_error)+'\n'+path, Toast.LENGTH_LONG).show();
		}
		// The warning depends on more than 10 open documents and shows at most once per process.
		if(EditorActivity.getDocumentManager().getDocuments().size()>10){
			showOldFilesDialog();
		}


	}

	/**
	 * The hintPath decides both the tab name and the syntax parser. The content comes only from
	 * inputStream. size is passed on to readStream as the expected length.
	 */
	protected void openFileFromStream(String hintPath, String encoding, InputStream inputStream, int size){
		saveState();
		StringBuilder content;
		Document doc = new Document(hintPath, encoding, "", this);
		// A stream has no place on disk yet, so it is marked new and the next saveDocument asks for a
		// location.
		doc.setNew(true);
		content = settings.readStream(doc, inputStream, size);
		File f = new File(hintPath);
		String targetPath = hintPath;
		if (content != null) {
			int ind = hintPath.lastIndexOf('.');
			String nm = hintPath, ext = "";
			if(ind != -1){ nm = hintPath.substring(0, ind); ext = hintPath.substring(ind);}
			boolean dup = true; int cnt = 1;
			// pick a name that is neither open nor already on disk, trying up to 20 numbered variants
			while(dup){
				dup = false;
				for(int i=0; i<settings.getDocuments().size(); i++){
					File oldF = new File(settings.getDocuments().get(i).getPath());
					boolean isSame = false;
					try {
						isSame = f.getCanonicalPath().equals(oldF.getCanonicalPath());
					} catch (Exception e) {}
					if(isSame){
						dup = true;
						break;
					}
				}
				if(f.exists()){dup=true;}
				// Example: if temp/notes.txt is open or exists, the candidates are notes(1).txt,
				// notes(2).txt and so on. With no dot, the suffix goes at the end, as in
				// README(1).
				if(dup){targetPath = nm+"("+cnt+")"+ext; f = new File(targetPath);}
				cnt++;
				// After notes(20).txt is set, the loop stops and keeps that name without checking
				// it.
				if(cnt>20){
					break;
				}

			}
			doc.setPath(targetPath);
			doc.setText(content.toString());
			doc.parser.parseText(doc.getText(), editView);
			settings.getDocuments().add(doc);
			refreshFileList();
			EditorActivity.getDocumentManager().saveDocuments();
			filesList.setSelection(settings.getDocuments().size()-1);
			openDocument(settings.getDocuments().size()-1);
		} else {
			Toast.makeText(this, getString(R.string.open_error)+"\naddr:"+hintPath, Toast.LENGTH_LONG).show();
		}
		if(EditorActivity.getDocumentManager().getDocuments().size()>10){
			showOldFilesDialog();
		}

	}

	/**
	 * Yes leaves view mode and resets the button icon. No keeps view mode.
	 */
	DialogInterface.OnClickListener viewModeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				DocumentSettings.viewMode = false;
				editViewButton.setImageResource(R.drawable.ic_mode_edit_cross2);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};
	public void showViewModeDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
		builder.setMessage(R.string.view_mode_request).setPositiveButton(R.string.yes_button, viewModeListener)
		.setNegativeButton(R.string.no_button, viewModeListener).show();

	}


	public void notifyFilesChanged(){

		((BaseAdapter)filesList.getAdapter()).notifyDataSetChanged();

	}

	protected boolean barsVisible = true;
	public void doNothing(){

	}
	public ImageButton getContextMenuButton(){	
		return contextMenuButton;
	}
	public SyntaxEditText getEditView(){
		return editView;
	}
	/**
	 * The flag is true while bars are visible, meaning the next toggle hides them. The system UI
	 * flags exist only from API 19.
	 */
	public void toggleFullscreen(){
		if(barsVisible){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						);
			}
			getSupportActionBar().hide();
			barsVisible = false;
			editView.requestFocus();
		}
		else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_VISIBLE);
			}
			getSupportActionBar().show();
			barsVisible = true;
		}
	}

	/**
	 * The save-as screen is opened by the subclass, which calls this first; the result comes back
	 * with request code saveAsRequest.
	 */
	public void saveDocumentAs(Document doc){
	}

	/**
	 * The HTML preview is opened by the subclass, which calls this first.
	 */
	public void onPreviewHtml(){
	}
	/**
	 * The editor state is saved into the current document only when editorLoaded is set. Callers
	 * that have already replaced or removed the current document clear that flag first, so the old
	 * editor text is not written into the wrong document.
	 */
	public void openDocument(int ind){
		// editorLoaded becomes true unconditionally. The statement after the if is not part of it.
		if(editorLoaded) saveState(); editorLoaded = true;
		settings.setCurrentIndex(ind);
		SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
		Document doc = settings.getCurrentDocument();
		editor.clearSelection();
		editor.setParser(doc.parser);
		editor.setDataFromDoc(doc);
		clearSearch();
		completionsView.setText(editor.getInsertionsText());
		showFileInfo(doc);
		filesList.setSelection(ind);
		editor.invalidate();
	}

	public void reloadEditor(){

		editView.resetInput();
		editorLoaded = false;
		refreshFileList();
		settings.getCurrentDocument().parser.parseText(currentDocument.getText(), editView);
		
		
	}
protected Document currentDocument;
	public void initEditor(){
		setMainLayout();
		editView = (SyntaxEditText)findViewById(R.id.editView);
		editView.setParser(settings.getCurrentDocument().parser);
		currentDocument = settings.getCurrentDocument();
		editView.setDataFromDoc(currentDocument);
	}
	public void onStartup(){

		if(DocumentSettings.isFirstRun){
			DocumentSettings.isFirstRun = false;

			AlertDialog.Builder a = new AlertDialog.Builder(EditorActivity.this);
			a.setTitle(R.string.welcome);
			a.setView(R.layout.welcome);
			a.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					showPrivacyDialog();
				}
			});
			a.show();
		}
		else if(DocumentSettings.legacyVersion){
			DocumentSettings.legacyVersion = false;

			AlertDialog.Builder a = new AlertDialog.Builder(EditorActivity.this);
			a.setTitle(R.string.welcome);
			a.setView(R.layout.welcomenewversion);
			a.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			a.show();
		}
	}
	private void showPrivacyDialog(){

		AlertDialog.Builder a = new AlertDialog.Builder(EditorActivity.this);
		a.setTitle(R.string.welcome_priv);
		LayoutInflater layoutInflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.welcome_privacy, null);
		a.setView(v);
		a.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		WebView wv = (WebView) v.findViewById(R.id.policyWebView);
		wv.loadUrl("file:///android_asset/privacy.html");
		a.show();

	}
	public void initDrawer(){

		ActionBar ab = getSupportActionBar();
		if(ab != null){
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		}
		drawerLayout= (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, R.string.dr_open, R.string.dr_close)
		{
			public void onDrawerOpened(View view) {
				EditorActivity.this.supportInvalidateOptionsMenu();
				((InputMethodManager)EditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(EditorActivity.this.getCurrentFocus().getWindowToken(), 0);
			}
			public void onDrawerSlide(View drawerView, float slideOffset) {
				EditorActivity.this.supportInvalidateOptionsMenu();
			}
			public void onDrawerClosed(View view) {
				EditorActivity.this.supportInvalidateOptionsMenu();
				editView.requestFocus();
				editView.showKeyboard();
			}
		};
		onPreCreate();

		drawerLayout.setDrawerListener(drawerToggle);
	}

	public static DocumentSettings getDocumentManager() {
		return settings;
	}

	public static EditorActivity getInstance() {
		return instance;
	}

	public List<Document> getOpenDocuments() {
		return settings.getDocuments();
	}
	/**
	 * Two presses within 1500 ms exit after saving. Every press resets the timer, so presses 1 s
	 * apart exit on the second.
	 */
	@Override public void onBackPressed() {
		long time = System.currentTimeMillis();
		if (time-lastBackPress < 1500) {
			savePreferences();
			EditorActivity.getDocumentManager().saveDocuments();
			super.onBackPressed();
		} else Toast.makeText(this, R.string.exit_twice, Toast.LENGTH_SHORT).show();
		lastBackPress = time;
	}
	/**
	 * Request codes: 1 open, 2 save as, 3 settings, 4 help, 5 FTP save, 6 FTP open. onPrepareResult
	 * runs on every result, including cancelled ones.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		onPrepareResult();
		editView.requestLayout();
		if (requestCode == openFileRequest && resultCode == Activity.RESULT_OK) {
			if(resultIntent == null){ return; }
			String newName = resultIntent.getStringExtra(FileBrowserActivity.filePathKey);
			String encoding = resultIntent.getStringExtra(FileBrowserActivity.codepageKey);
			String fileNameFromBytes = resultIntent.getStringExtra(FileBrowserActivity.fileNameKey);
			// A picker that returns bytes and a name, but no path, is opened as a stream under the
			// temp directory using only the name's last segment.
			if((newName == null) && (fileNameFromBytes != null)){
				byte[] bt = resultIntent.getByteArrayExtra(FileBrowserActivity.fileTextKey);
				if(bt!=null){
					Toast.makeText(this, "Try to open file with stream!", Toast.LENGTH_SHORT).show();
					openFileFromStream(EditorActivity.getDocumentManager().getDefaultDir()+"/"+new File(fileNameFromBytes).getName(), encoding, new ByteArrayInputStream(bt), bt.length);
				}
			}
			else{
				openFileFromPath(newName, encoding);
				// The PHP dialog is chosen only by the ".php" suffix of the returned path.
				if((newName != null) && (newName.endsWith(".php"))){
					showPhpUpgradeDialog();
				}
			}


			EditorActivity.getDocumentManager().saveDocuments();
		}
		else if (requestCode == saveAsRequest && resultCode == Activity.RESULT_OK) {
			SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
			String data = editor.getText().toString();
			Document doc = settings.getCurrentDocument();
			String fullName = resultIntent.getStringExtra(FileBrowserActivity.filePathKey);
			String encoding = resultIntent.getStringExtra(FileBrowserActivity.codepageKey);
			boolean ok = settings.writeFile(fullName, data, encoding, doc.lineBreak);
			File f = new File(fullName);
			String parent = f.getParentFile().getPath();
			settings.setCurrentPath(parent);
			// A failed write leaves the document as it was: its path, and unsaved.
			if(!ok){ Toast.makeText(this, getString(R.string.save_error)+settings.getLastError()+resultIntent.getStringExtra(FileBrowserActivity.filePathKey), Toast.LENGTH_SHORT).show(); return; }

			String oldExt = "", newExt ="";
			// The extension is taken from the last dot, but only when that dot is past index 0.
			// Example: "/a/b.txt" gives ".txt", and ".bashrc" gives "".
			int oldDot = doc.getPath().lastIndexOf('.'); if(oldDot > 0 && doc.getPath().length() > oldDot) oldExt = doc.getPath().substring(oldDot);
			int newDot = fullName.lastIndexOf('.'); if(newDot > 0 && fullName.length() > newDot) newExt = fullName.substring(newDot);
			List<Document> vals = settings.getDocuments();
			// Another open document with exactly the same path string is closed, so two tabs never
			// point at one file. This compares plain strings, not canonical paths.
			for(int i =0; i<vals.size(); i++){
				if(vals.get(i).getPath().equals(resultIntent.getStringExtra(FileBrowserActivity.filePathKey))){
					if(vals.get(i) != doc){
						Toast.makeText(this, getString(R.string.remove_same)+resultIntent.getStringExtra(FileBrowserActivity.filePathKey), Toast.LENGTH_SHORT).show();
						settings.removeDocument(i);
						break;
					}
				}
			}
			doc.setCodepage(resultIntent.getStringExtra(FileBrowserActivity.codepageKey));
			doc.setPath(resultIntent.getStringExtra(FileBrowserActivity.filePathKey));
			doc.setText(data);
			doc.setNew(false);
			// The document is reparsed with a parser built from the new name only when the
			// extension changed, as in ".txt" to ".html".
			boolean needReparse = (!oldExt.equals(newExt));
			if(needReparse) {doc.parser = new SyntaxParser(this, fullName); doc.parser.parseText(data, editView);}
			doc.setSaved(true); notifyFilesChanged();
			refreshFileList();
		}
		else if(requestCode == settingsRequest){
			if(DocumentSettings.recreatePending){
				DocumentSettings.recreatePending = false;
				recreate();
			}
			editView.updateMetrics();
			getEditView().setDataFromDoc(EditorActivity.getDocumentManager().getCurrentDocument());
		}
		if(requestCode == ftpOpenRequest && resultCode == Activity.RESULT_OK ){
			if(resultIntent==null){
				Toast.makeText(this, "Empty Result FTP", Toast.LENGTH_SHORT).show();
				return;
			}
			String filenameFTP= resultIntent.getStringExtra(FileBrowserActivity.fileNameKey);
			String encodingFTP= resultIntent.getStringExtra(FileBrowserActivity.codepageKey);
			// The bytes stay in the FTP screen's static field, too many for a result intent.
			byte[] ftpBytes =  FtpFileOpenActivity.downloadedData;
			// Both name and encoding must be non-empty.
			if((filenameFTP==null)||(encodingFTP==null)||filenameFTP.equals("")||encodingFTP.equals("")){
				Toast.makeText(this, getString(R.string.file_cant), Toast.LENGTH_LONG).show();
				return;
			}
			if((filenameFTP!=null)&&(ftpBytes!=null)){
				Toast.makeText(this, "Try to open file with stream!", Toast.LENGTH_SHORT).show();
				openFileFromStream(EditorActivity.getDocumentManager().getDefaultDir()+"/"+new File(filenameFTP).getName(), encodingFTP, new ByteArrayInputStream(ftpBytes), ftpBytes.length);
			}
		}
		savePreferences();
		EditorActivity.getDocumentManager().saveDocuments();
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.topButton){
			editView.resetInput(); editView.setCurrentLine(0); editView.setCursorPos(0);
		}
		else if(view.getId() == R.id.bottomButton){
			editView.resetInput(); editView.setCurrentLine(editView.getLinesCount()-1); editView.setCursorPos(editView.getCurrentLine().length());
		}
		else if(view.getId() == R.id.backButton){
			editView.moveLeft();
		}
		else if(view.getId() == R.id.forwardButton){
			editView.moveRight();
		}
		else if(view.getId() == R.id.contextMenuButton){
			if (!DocumentSettings.viewMode) editView.toggleCompletion();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.closeSearchBarImageButton){
			toggleSearchBar();
			return;
		}
		else if(view.getId() == R.id.closeToolsBarImageButton){
			toggleToolsBar();
			return;
		}
		else if(view.getId() == R.id.editSpellButton){
			settings.spellCheck = !settings.spellCheck;
			if(settings.spellCheck){
				editSpellButton.setImageResource(R.drawable.ic_spellcheck_not);
			}
			else{
				editSpellButton.setImageResource(R.drawable.ic_spellcheck);
			}
		}
		else if(view.getId() == R.id.editViewButton){
			// Toggles view mode. Entering it hides the soft keyboard.
			DocumentSettings.viewMode ^= true;
			if(DocumentSettings.viewMode){
				editView.requestFocus();
				editView.hideKeyboardFor(editView);
				editViewButton.setImageResource(R.drawable.ic_mode_edit);
			}
			else{
				editViewButton.setImageResource(R.drawable.ic_mode_edit_cross2);
			}
			return;
		}
		else if(view.getId() == R.id.shiftRightButton){
			if (!DocumentSettings.viewMode) editView.indentLines();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.shiftLeftButton){
			if (!DocumentSettings.viewMode) editView.unindentLines();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.selectAllButton){
			editView.selectAll();
			return;
		}
		else if(view.getId() == R.id.searchButton){
			findNext();
			return;
		}
		else if(view.getId() == R.id.replaceButton){
			if (!DocumentSettings.viewMode) replaceCurrent();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.replaceAllButton){
			if (!DocumentSettings.viewMode) replaceAll();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.selectButton){
			if(editView.isSelecting()){
				editView.clearSelection();
			}
			else{
				editView.startSelection();
			}
		}
		else if(view.getId() == R.id.toggleNavigation){
			if(navigationShown){
				statusBarNavLayout.setVisibility(View.GONE);
				navigationShown = false;
				toggleNavButton.setBackgroundColor(normalColor);
			}
			else{
				statusBarNavLayout.setVisibility(View.VISIBLE);
				navigationShown = true;
				toggleNavButton.setBackgroundColor(highlightColor);
			}
			editView.requestFocus();
			return;
		}
		else {
			return;
		}
		// Only the branches without a return get here and redraw the editor.
		editView.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int toRemove = info.position;
		int wasAt = settings.getCurrentIndex();
		saveState();
		// Close all leaves one new empty document, so the list is never empty. Close others keeps
		// the long-pressed document and puts it at index 0.
		if (item.getItemId() == R.id.contextClose) { closeDocument(settings.getDocuments().get(toRemove), settings.getDocuments().get(wasAt)); }
		else if (item.getItemId() == R.id.contextCloseAll) { settings.getDocuments().clear(); settings.createNewDocument(); settings.setCurrentIndex(0); refreshFileList(); editorLoaded = false; openDocument(0); EditorActivity.getDocumentManager().saveDocuments(); }
		else if (item.getItemId() == R.id.contextCloseOthers) { Document doc = settings.getDocuments().get(toRemove); settings.getDocuments().clear(); settings.getDocuments().add(doc); settings.setCurrentIndex(0); refreshFileList(); editorLoaded = false; openDocument(0); EditorActivity.getDocumentManager().saveDocuments(); }
		else { return super.onContextItemSelected(item); }

		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;


        // The previous handler is kept so the crash handler can pass the error on after its toast.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		ensureDocumentManager();

		// Window features must be requested before the content view is set, which happens in
		// initEditor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// initEditor must come first. The later init calls look up views from its layout and use
		// editView.
		initEditor();
		initNavButtons();
		initSearchViews();
		initToolButtons();
		initStatusBar();
		initFileList();
		initCompletions();
		LinearLayout descriptionLayout = (LinearLayout)findViewById(R.id.descriptionLayout);
		// Consuming every touch keeps taps on this panel from passing through to views behind it.
		descriptionLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}		
		});
		descriptionLayout.setBackgroundColor(grayColor);
		LinearLayout sideLayout = (LinearLayout)findViewById(R.id.sideLinearLayout);
		sideLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}		
		});
		// Comes after initFileList, because it rebuilds the list through refreshFileList.
		reloadEditor();
		initDrawer();
		onStartup();
        int hasWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWrite != PackageManager.PERMISSION_GRANTED){
            // Request code 506 is the one handled in onRequestPermissionsResult. A denial only
            // shows a toast.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 506);
        }

	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drawercontextmenu, menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.action_bar_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		openDocument(position);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, onStart would keep reading the first intent, and a file sent to the
		// running activity would be ignored.
		setIntent(intent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) { return true; }

		if (item.getItemId() == R.id.saveItem) { saveDocument(); }
		else if (item.getItemId() == R.id.settingsItem) { onSettings(); }
		else if (item.getItemId() == R.id.helpItem) { onHelp(); }
		else if (item.getItemId() == R.id.privacyItem) { showPrivacyDialog(); }
		else if (item.getItemId() == R.id.copyItem) { if (editView.isSelecting()) editView.copySelection(); }
		else if (item.getItemId() == R.id.pasteItem) {
			if (!DocumentSettings.viewMode) editView.pasteFromClipboard(); else showViewModeDialog();
		}
		else if (item.getItemId() == R.id.undoItem) { editView.resetInput(); editView.undo();}
		else if (item.getItemId() == R.id.searchItem) { toggleSearchBar(); }
		else if (item.getItemId() == R.id.toolsItem) { toggleToolsBar(); }
		// This starts a second, independent if-chain. Items from the first chain simply fall
		// through it.
		if (item.getItemId() == R.id.openItem) { onOpenFile(); }
		else if (item.getItemId() == R.id.newItem) { saveState(); openNewDocument(); EditorActivity.getDocumentManager().saveDocuments(); editView.resetInput(); }
		else if (item.getItemId() == R.id.saveAsItem) { saveDocumentAs(settings.getCurrentDocument()); }
		else if (item.getItemId() == R.id.openFTPitem) { onOpenFtp(); }
		else if (item.getItemId() == R.id.saveFTPitem) { onSaveFtp(); }
		else if (item.getItemId() == R.id.openBrowserItem) {
			Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
			// The file must be saved on disk with no pending edits, because the browser opens the
			// file itself.
			if(doc.isNew() || !doc.isSaved()){
				Toast.makeText(this, getString(R.string.browser_save), Toast.LENGTH_SHORT).show();
			}
			else{
				// Only syntaxIndex 1 (html) can be previewed.
				if(doc.parser.syntaxIndex == 1){
				try {
					String filePath = doc.getPath();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(filePath)), "text/html");
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					Intent openInChooser = Intent.createChooser(intent, "Open the file in:");
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(openInChooser);
					}
					else{
						AlertDialog.Builder d = new AlertDialog.Builder(EditorActivity.this);
						d.setTitle(R.string.preview_message_head);
						TextView tw = new TextView(this);
						tw.setPadding(40,20,40,20);
						tw.setText(R.string.preview_message_body);
						d.setView(tw);
						d.setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						d.show();
					}
				} catch (Exception e) {
					// Only FileUriExposedException on API 24 and above gets a fallback. Other
					// exceptions are ignored.
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						if(e instanceof FileUriExposedException){
							// file:// URIs are refused, so open a cached redirect page through the content provider
							InputStream htmlFile = getResources().openRawResource(R.raw.runfile);
							StringBuilder textBuilder = new StringBuilder();
							try {
							    Reader reader = new BufferedReader(new InputStreamReader(htmlFile, "UTF-8"));
							    int c = 0;
							    while ((c = reader.read()) != -1) {
							        textBuilder.append((char) c);
							    }
								htmlFile.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							java.io.File fi = new java.io.File(getCacheDir(), "anwriter_redirect.html"); 
							String filePath = doc.getPath();
							String newData = textBuilder.toString().replace("[!!!!]", "file://"+filePath); 
							try {
								java.io.FileWriter fw = new java.io.FileWriter(fi); 
								fw.write(newData); 
								fw.close();
							} catch (java.io.IOException e1) {
								android.widget.Toast.makeText(this, "Can't write temp file!!!!!!!!", android.widget.Toast.LENGTH_LONG).show();
								return false;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Log.e("anWriter", "!!!!!!PROVIDER IS:"+getProviderAuthority());
							// Read permission is granted on the cache file's URI, so the chosen
							// app can open it.
							Uri tempuri =  FileProvider.getUriForFile(this, getProviderAuthority(), fi); intent.setDataAndType(tempuri, "text/html"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); Intent openInChooser = Intent.createChooser(intent, "Open the file in:"); if (intent.resolveActivity(getPackageManager()) != null) { startActivity(openInChooser); } else{
								AlertDialog.Builder d = new AlertDialog.Builder(EditorActivity.this);
								d.setTitle(R.string.preview_message_head);
								TextView tw = new TextView(this);
								tw.setPadding(40,20,40,20);
								tw.setText(R.string.preview_message_body);
								d.setView(tw);
								d.setPositiveButton(R.string.close_button, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								d.show();
							}
						}
					}
				}
				}else{
					Toast.makeText(this, getString(R.string.browser_wrong_file), Toast.LENGTH_SHORT).show();
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * Applies the keyboard setting each time the activity comes back to the front.
	 */
	@Override
	protected void onPostResume(){
		super.onPostResume();
		if(editView != null && !DocumentSettings.viewMode){
			editView.showKeyboard();
		}
		if(DocumentSettings.viewMode){
			editView.hideKeyboard();
		}



	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 505:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {

					Toast.makeText(this, R.string.permissions_not_given, Toast.LENGTH_LONG).show();
				}
				return;
			}
			case 506:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {

					Toast.makeText(this, R.string.permissions_not_given, Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * Handles the launching intent only once. The identity check against lastIntent skips it on
	 * later starts. onNewIntent swaps in the new intent for the next onStart.
	 */
	@Override
	protected void onStart() {
		Intent in = getIntent();
		if(lastIntent != in && in.getData()!=null){
			Uri uri = in.getData();
			if(uri.getScheme()!=null && uri.getScheme().equals("file")){
				openFileFromPath(getIntent().getData().getPath(), settings.getCharset());
			}
			else if(uri.getScheme()!=null && uri.getScheme().equals("content")){
				Cursor cursor = null;
				Long fileSize = null;
				String name = null;
				try{
					// Asks only for display name and size. A missing row leaves name null, and
					// nothing is opened.
					cursor = getContentResolver().query(in.getData(), new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE}, null, null, null);
					if((cursor != null) && cursor.moveToFirst()){
						String displayName = cursor.getString(0);
						fileSize = cursor.getLong(1);
						// Only the last path segment of the display name is kept, so the copy
						// lands directly in the temp directory.
						name = (displayName != null) ? new File(displayName).getName() : null;
					}
				}
				catch(Exception e){Toast.makeText(this, R.string.open_error, Toast.LENGTH_SHORT).show();}
				finally{
					if(cursor!=null) cursor.close();
				}
				if(name!=null){
					String tempPath = EditorActivity.getDocumentManager().getDefaultDir()+"/"+name;
					String enc = settings.getCharset();
					try {
						// fileSize is always set whenever name is non-null, so intValue cannot hit
						// null here.
						openFileFromStream(tempPath, enc, getContentResolver().openInputStream(uri), fileSize.intValue());
					} catch (FileNotFoundException e) {
						Toast.makeText(this, R.string.open_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		lastIntent = in;

		super.onStart();
	}


	@Override
	protected void onStop() {
		savePreferences();

		saveState(); EditorActivity.getDocumentManager().saveDocuments();
		editView.hideKeyboard();

		super.onStop();
	}

	public void initFileList(){

		filesList = (ListView)findViewById(R.id.files_list);
			filesAdapter =new DocumentListAdapter(this, settings.getDocuments().toArray(new Document[settings.getDocuments().size()]));
		filesList.setAdapter(filesAdapter); filesAdapter.notifyDataSetChanged();
		filesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		filesList.setBackgroundColor(settings.colorPanel);
		registerForContextMenu(filesList);
		filesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				openDocument(position);
				filesAdapter.notifyDataSetChanged();
			}});
		if(settings ==null){
			Toast.makeText(this, getString(R.string.settings_null), Toast.LENGTH_SHORT).show();
		}

	}

	public void initStatusBar(){
		searchLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
		searchLayout.setBackgroundColor(grayColor);
		toolsLayout = (LinearLayout) findViewById(R.id.toolsLinearLayout);
		toolsLayout.setBackgroundColor(grayColor);
		// Restores the tools bar visibility from settings. The layout default is used otherwise.
		if(settings.toolsBar){
			toolsLayout.setVisibility(View.VISIBLE);
		}
		statusBarLayout = (LinearLayout)findViewById(R.id.statusBarLayout);
		statusBarLayout.setBackgroundColor(grayColor);
		statusBarLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v("anWriter touch", "Try to catch touch event!!!!!");
				// Turning the event into a cancel and consuming it keeps status bar touches from
				// reaching any other view.
				event.setAction(MotionEvent.ACTION_CANCEL);
				return true;
			}});
	}

	public void initNavButtons(){
		topButton = (ImageButton)findViewById(R.id.topButton); topButton.setOnClickListener(this);
		bottomButton = (ImageButton)findViewById(R.id.bottomButton); bottomButton.setOnClickListener(this);
		backButton = (ImageButton)findViewById(R.id.backButton); backButton.setOnClickListener(this);
		forwardButton = (ImageButton)findViewById(R.id.forwardButton); forwardButton.setOnClickListener(this);
		contextMenuButton = (ImageButton)findViewById(R.id.contextMenuButton); contextMenuButton.setOnClickListener(this);
		selectButton = (ImageButton)findViewById(R.id.selectButton); selectButton.setOnClickListener(this);
		selectButton.setBackgroundColor(normalColor);
		toggleNavButton = (ImageButton)findViewById(R.id.toggleNavigation);
		toggleNavButton.setOnClickListener(this); toggleNavButton.setBackgroundColor(normalColor);
		statusBarNavLayout = (LinearLayout)findViewById(R.id.statusBarNav);

	}

	public void initCompletions(){
		completionsView = (TextView)findViewById(R.id.completionsView);
		completionsView.setText(editView.getInsertionsText());
		completionsView.setTextColor(textColor);
		completionsView.setTypeface(android.graphics.Typeface.MONOSPACE);
		completionsView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if(event.getAction() == MotionEvent.ACTION_UP){
						// In view mode, a tap asks to leave view mode instead of inserting.
						if(DocumentSettings.viewMode){
							showViewModeDialog();
							return true;
						}
						// map the touch x position to a character index of the monospace completions line
						TextView view = (TextView)v;
						Rect bounds = new Rect();
						view.getPaint().getTextBounds(view.getText().toString(), 0, view.getText().length(), bounds);
						float pos = event.getX();
						// Assumes a monospace line, so width divided by length gives one
						// character's width. Example: 300 px over 30 chars gives 10 px, and a tap
						// at x=47 rounds to index 5. Empty text gives NaN, which rounds to 0.
						float w = (bounds.right/((float)view.getText().length()));
						int charIndex = Math.round(pos/w);
						editView.applyInsertionAt(charIndex);
						editView.requestFocus();
					}
				} catch (Exception e) {}
				return true;
			}});
	}

	public void initToolButtons(){
		closeToolsButton = (ImageButton)findViewById(R.id.closeToolsBarImageButton); closeToolsButton.setOnClickListener(this);
		// Spell check is forced off and its button hidden on every create.
		editSpellButton = (ImageButton)findViewById(R.id.editSpellButton); settings.spellCheck = false; editSpellButton.setVisibility(View.GONE);
		editViewButton= (ImageButton)findViewById(R.id.editViewButton); editViewButton.setOnClickListener(this);
		shiftLeftButton = (ImageButton)findViewById(R.id.shiftLeftButton); shiftLeftButton.setOnClickListener(this);
		shiftRightButton = (ImageButton)findViewById(R.id.shiftRightButton); shiftRightButton.setOnClickListener(this);
		selectAllButton= (ImageButton)findViewById(R.id.selectAllButton); selectAllButton.setOnClickListener(this);
	}

	public void initSearchViews(){
		searchButton = findViewById(R.id.searchButton); searchButton.setOnClickListener(this);
		replaceButton = findViewById(R.id.replaceButton); replaceButton.setOnClickListener(this);
		replaceAllButton = findViewById(R.id.replaceAllButton); replaceAllButton.setOnClickListener(this);
		searchEditText= (EditText)findViewById(R.id.searchEditText); searchEditText.setTextColor(textColor);searchEditText.setHintTextColor(Color.LTGRAY); searchEditText.setTypeface(android.graphics.Typeface.MONOSPACE);
		searchEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Any change to the search text drops the compiled pattern, so the next search
				// recompiles it.
				clearSearch();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}});
		final EditorActivity activity = this;
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only key-down events search. A null event does nothing. Returning false lets
				// default handling continue.
				if (event == null) {

				} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					activity.findNext();
					Log.v("anWriter search:", "Try to set focus!"+searchEditText.requestFocus()+" "+searchEditText.isFocusable());
				}
				return false;
			}
		});
		replaceEditText = (EditText)findViewById(R.id.replaceEditText); replaceEditText.setTextColor(textColor); replaceEditText.setHintTextColor(Color.LTGRAY); replaceEditText.setTypeface(android.graphics.Typeface.MONOSPACE);
		closeSearchButton = (ImageButton)findViewById(R.id.closeSearchBarImageButton); closeSearchButton.setOnClickListener(this);
	}

	/**
	 * Runs once the drawer is set up; the subclass starts its ads here.
	 */
	protected void onPreCreate(){

	}

	public ListView getFilesList(){
		return filesList;
	}

	protected void setMainLayout(){
		setContentView(R.layout.main);
	}

	/**
	 * Also calls saveState, so the current document is captured whenever preferences are
	 * written. commit() writes synchronously.
	 */
	public void savePreferences(){

		StringBuilder b = new StringBuilder();
		// Only the first 7 recent paths are stored, joined with '?'. Example: ["/a","/b"] gives
		// "/a?/b".
		for (int i =0; i<settings.getDirectories().size(); i++) {
			if(i>=7) { break; }
			if (i != 0) { b.append('?'); }
			b.append(settings.getDirectories().get(i));
		}
		saveState();
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		ed.putString(DocumentSettings.KEY_PATHS, b.toString());
		ed.remove(DocumentSettings.KEY_PATH_LIST);
		ed.putInt(DocumentSettings.KEY_CURRENT_NUM, settings.getCurrentIndex());
		String[] encs = settings.getCharsetNames();
		b = new StringBuilder();
		// Encodings are joined with ';' in array order. An empty array stores "".
		for (int i =0; i<encs.length ; i++) {
			if (i != 0) { b.append(';'); }
			b.append(encs[i]);
		}
		ed.putString(DocumentSettings.KEY_CHARSETS, b.toString());
		ed.putBoolean(DocumentSettings.KEY_RATED, DocumentSettings.isRated);
		// The login is stored only when remembering is on and host, user and password are all
		// non-empty. If remembering is on but a field is empty, any previously stored value stays
		// unchanged. Fields are joined with "*???*".
		if(FtpBrowserActivity.storeCredentials && FtpBrowserActivity.host!=null && !FtpBrowserActivity.host.equals("") && FtpBrowserActivity.user!=null && !FtpBrowserActivity.user.equals("") && FtpBrowserActivity.password!=null && !FtpBrowserActivity.password.equals("")){
			String valueToPut = FtpBrowserActivity.host+"*???*"+FtpBrowserActivity.user+"*???*"+FtpBrowserActivity.password+"*???*"+FtpBrowserActivity.port+"*???*"+FtpBrowserActivity.currentPath;
			ed.putString(DocumentSettings.KEY_FTP_DATA, valueToPut);
		}
		else if(!FtpBrowserActivity.storeCredentials){
			ed.remove(DocumentSettings.KEY_FTP_DATA);
		}


		// Only two states are stored: 0 when the first line break is selected, 1 for anything else.
		if(settings.getLineBreak().equals(settings.getLineBreaks()[0])){
			ed.putInt(DocumentSettings.KEY_LINE_BREAK, 0);
		}else{
			ed.putInt(DocumentSettings.KEY_LINE_BREAK, 1);
		}

		// maps are written as "key:value?key:value", separated by "!"
		StringBuilder colors = new StringBuilder();
		Map<Integer, Integer>[] m = settings.getColorMaps();
		for(int i = 0; i< (m.length); i++){
			Iterator<Integer> it = m[i].keySet().iterator();
			Integer key = null;
			Map<Integer, Integer> map = null;
			boolean done = true;
			if(i!=0) colors.append("!");
			// The first key is written without a separator and later keys with "?". The done flag
			// alternates between key and value. Example: maps {1=5, 2=9} and {} are written as
			// "1:5?2:9!". An empty map adds nothing but still gets its "!" separator.
			if(it.hasNext()) { key = it.next(); colors.append(key); colors.append(':'); map = m[i]; done = false;}
			while(true){
				if(done) {
					if(it.hasNext()){
						key = it.next(); colors.append("?"); colors.append(key); colors.append(':'); map = m[i]; done = false;
					}
					else{
						break;
					}
				}
				else{
					done = true;
					colors.append(map.get(key));
				}
			}
		}

		ed.putString(DocumentSettings.KEY_COLORS, colors.toString());
		ed.putBoolean(DocumentSettings.KEY_LINE_NUMS, settings.showLineNumbers);
		ed.putBoolean(DocumentSettings.KEY_LINE_WRAP, settings.lineWrap);
		ed.putBoolean(DocumentSettings.KEY_MONO_SUPPORT, settings.monoSupport);
		ed.putBoolean(DocumentSettings.KEY_DUMMY_KEYBOARD, settings.dummyKeyboard);
		ed.putInt(DocumentSettings.KEY_FONT_SIZE, settings.getFontSize());
		ed.putString(DocumentSettings.KEY_DEFAULT_CP, settings.getCharset());
		ed.putBoolean(DocumentSettings.KEY_SPELL_CHECK, settings.spellCheck);
		ed.putBoolean(DocumentSettings.KEY_TOOLS_BAR, settings.toolsBar);
		// The version preference is written on every call, so the next start is neither a first
		// run nor an older version's settings.
		ed.putInt(DocumentSettings.KEY_IS_FIRST, 53);
		ed.commit();

	}

}

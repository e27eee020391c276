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
import android.support.v4.widget.DrawerLayout;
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

import com.seldaria.anwriter.actions.EditAction;
import com.seldaria.anwriter.editview.SyntaxEditText;
import com.seldaria.anwriter.syntax.SyntaxParser;
import com.google.android.gms.ads.c_2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends android.support.v7.app.e implements android.view.View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener{

    protected static AdsHelper appState;

    protected FilesListAdapter filesAdapter;

    public static void setAppState(AdsHelper s){
    	appState = s;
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

	protected android.support.v7.app.b drawerToggle;

	protected SyntaxEditText editView;

	public EditText searchEditText;

	protected EditText replaceEditText;

	protected ImageButton closeSearchButton;

	protected View searchButton;

	protected View replaceButton;

	protected View replaceAllButton;
	public boolean searchBarShown = false;;

	protected TextView completionsView;

	protected int textColor = 0xFFFFFFFF;

	protected int grayColor = 0xFF888888;

	protected int highlightColor = Color.argb(100, 50, 50, 50);
	protected int selectedColor = grayColor;
	protected LinearLayout searchLayout;
	protected LinearLayout toolsLayout;
	protected DrawerLayout drawerLayout;
	protected com.google.android.gms.ads.g interstitialAd;
	protected boolean defaultEnabled = true;
	protected boolean editorLoaded = true;;
	protected Intent lastIntent = null;
	/**
	 * These are the request codes matched in onActivityResult.
	 */
	protected final int valueOne = 1;
	protected final int valueTwo = 2;
	protected final int valueThree = 3;
	protected final int valueFour = 4;
	protected final int valueFive = 5;
	protected final int valueSix = 6;
	/**
	 * Starts at 1, so the first result already makes it 2.
	 */
	protected int adCounter = 1;
	protected long lastBackPress = 0;
	protected String providerAuthority = "com.seldaria.anwriter.provider";
	protected void launchFtpSave(){

		OpenDocument doc = MainActivity.getAppState().getCurrentDocument();
		Intent in = new Intent(this, FTPSaveActivity.class);
		in.putExtra(AppStorageExplorerBase.EXTRA_FILE_NAME, doc.getName());
		in.putExtra(AppStorageExplorerBase.EXTRA_FILE_PATH, doc.getPath());
		in.putExtra(AppStorageExplorerBase.EXTRA_ENCODING, doc.getEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_DEFAULT_ENCODING, appState.getDefaultEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_RECENT_PATHS, appState.getRecentPaths().toArray(new String[appState.getRecentPaths().size()]));
		in.putExtra(AppStorageExplorerBase.EXTRA_SAVE_OPTIONS, appState.getSaveOptions());
		in.putExtra(AppStorageExplorerBase.EXTRA_EXPLORER_OPTIONS, appState.getExplorerOptions());
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, 5);

	}


	protected void launchFtpOpen(){

		OpenDocument doc = MainActivity.getAppState().getCurrentDocument();
		Intent in = new Intent(this, FTPOpenActivity.class);
		in.putExtra(AppStorageExplorerBase.EXTRA_ENCODING, doc.getEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_DEFAULT_ENCODING, appState.getDefaultEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_RECENT_PATHS, appState.getRecentPaths().toArray(new String[appState.getRecentPaths().size()]));
		in.putExtra(AppStorageExplorerBase.EXTRA_EXPLORER_OPTIONS, appState.getExplorerOptions());
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, 6);

	}

	protected String getProviderAuthority(){
		return providerAuthority;
	}
	public void showHelp(){

		Intent in = new Intent(this, HelpActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, 4);

	}
	/**
	 * The new document is appended and made current. editorLoaded is cleared after
	 * refreshFileList, so the load below does not save into it.
	 */
	public void newFile(){

		appState.addNewDocument();
		appState.setCurrentIndex(appState.getDocuments().size()-1);
		refreshFileList();
		editorLoaded = false;
		loadDocumentAt(appState.getCurrentIndex());
		MainActivity.getAppState().documentAdded();

		if(MainActivity.getAppState().getDocuments().size()>10){
			showOldFilesDialog();
		}

	}

	public void openFile(){

		Intent in = new Intent(this, FilesOpenActivity.class);
		in.putExtra(AppStorageExplorerBase.EXTRA_FILE_NAME, appState.getLastDirectory());
		in.putExtra(AppStorageExplorerBase.EXTRA_FILE_PATH, appState.getLastDirectory());
		in.putExtra(AppStorageExplorerBase.EXTRA_ENCODING, appState.getDefaultEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_DEFAULT_ENCODING, appState.getDefaultEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_RECENT_PATHS, appState.getRecentPaths().toArray(new String[appState.getRecentPaths().size()]));
		in.putExtra(AppStorageExplorerBase.EXTRA_EXPLORER_OPTIONS, appState.getExplorerOptions());
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, 1);

	}


	public void showSettings(){

		saveEditorState();
		Intent in = new Intent(this, SettingsActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, 3);

	}


	/**
	 * The static state survives activity recreation, so it is built only once per process.
	 */
	protected void initAppState() {
		if(appState == null) appState = new AdsHelper(getPreferences(0), this);
	}


	public boolean isDrawerOpen() {
		return (drawerLayout.g(Gravity.START) || drawerLayout.h(Gravity.START));
	}
	protected Pattern searchPattern;

	protected Matcher searchMatcher;
	public void clearSearchCache(){
		searchMatcher = null;
		searchPattern = null;
	}
	public void toggleSearchBar(){
		if(!searchBarShown){
			searchLayout.setVisibility(View.VISIBLE);
			searchBarShown = true;
			searchEditText.requestFocus();
		}
		else{
			searchLayout.setVisibility(View.GONE);
			searchBarShown = false;
			editView.requestFocus();
			// Closing the bar drops the cached search, so reopening it starts fresh from the
			// cursor.
			clearSearchCache();
		}

	}
	public void toggleToolsBar(){
		if(appState.toolsBarShown){
			toolsLayout.setVisibility(View.GONE);
			appState.toolsBarShown = false;
			editView.requestFocus();
		}
		else{
			toolsLayout.setVisibility(View.VISIBLE);
			appState.toolsBarShown = true;
		}

	}

	public void showSelectHighlight(){
		if(selectButton != null) selectButton.setBackgroundColor(highlightColor);
	}
	public void resetSelectColor(){
		selectButton.setBackgroundColor(selectedColor);
	}

	protected Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {

			Toast.makeText(getApplicationContext(), "There is error in editor, possible, out of memory", Toast.LENGTH_LONG).show();
			// Delegating keeps the normal crash and exit behaviour. The toast alone would not end
			// the process.
			previousExceptionHandler.uncaughtException(t, e);

		}
	};
    protected Thread.UncaughtExceptionHandler previousExceptionHandler;
	public void toggleDrawer(){

		if(drawerLayout.isActivated()){
			drawerLayout.f(Gravity.LEFT);
		}
		else {
			drawerLayout.e(Gravity.LEFT);
		}
	}

	/**
	 * Builds a new adapter from an array taken from the document list at this moment. Any change
	 * to that list needs this call again before the list shows it. The flag is cleared so the
	 * reload below does not save the editor over the current document.
	 */
	public void refreshFileList(){
		editorLoaded = false;
		filesAdapter =new FilesListAdapter(this, appState.getDocuments().toArray(new OpenDocument[appState.getDocuments().size()]));
		filesList.setAdapter(filesAdapter);
		((BaseAdapter)filesList.getAdapter()).notifyDataSetChanged(); filesList.invalidate();
		loadDocumentAt(appState.getCurrentIndex());
		
	}

	/**
	 * Copies the editor's text, lines, cursor, scroll and parser into the current document. The
	 * selection start is stored only while selecting.
	 */
	public void saveEditorState(){
		SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
		OpenDocument doc = appState.getCurrentDocument();
		doc.setContent(editor.getText());
		doc.setLines(editor.getTextLines());
		doc.setLineNums(editor.getTextLineNums());		doc.currentLine = editor.convertLine(editor.getCurrentLineNum());
		doc.cursorPos = editor.convertCursorPos(editor.getCursorPos(), editor.getCurrentLineNum());
		doc.leftScroll= editor.getLeftScroll();
		doc.topScroll = editor.getTopScroll();
		doc.setSelecting(editor.isSelecting());
		if(editor.isSelecting()){
			doc.setSelStartLine(editor.getStartSelLine()); doc.setSelStartPos(editor.getStartSelPos());
		}
		doc.parser = editor.parser;
	}
	/**
	 * The pattern is compiled case-insensitive with DOTALL and cached with its matcher until
	 * clearSearchCache runs. That happens on search text change, document switch, closing the bar
	 * and replaceAll. Returns false only for an empty or invalid pattern. "Nothing found" still
	 * returns true.
	 */
	protected boolean findNext(){
		if(searchPattern == null || searchMatcher == null){
			if (searchEditText.getText().toString().equals("")) { Toast.makeText(this, getString(R.string.search_empty_string), 1).show(); return false; }
			try{
				searchPattern = java.util.regex.Pattern.compile(searchEditText.getText().toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			}catch(Exception e){
				Toast.makeText(this, getString(R.string.search_error_re)+e.getLocalizedMessage(), 1).show();return false; 
			}
			searchMatcher = searchPattern.matcher(editView.getText());
			// The first search after compiling starts at the cursor offset, so text above the
			// cursor is only searched after wrapping.
			searchMatcher.region(editView.getOffset(editView.getCurrentLineNum(), editView.getCursorPos()), editView.getText().length());
		}
		// Later calls continue after the previous match. When nothing remains, the region is reset
		// to the whole text and one more attempt is made from offset 0.
		if(!searchMatcher.find()){
			searchMatcher.region(0, editView.getText().length());
			if(!searchMatcher.find()){
				Toast.makeText(this, getString(R.string.search_nothing_found), 0).show();
				editView.keepCursorVisible = true;
				return true;
			}
		}
		// The match is shown as a selection from start to end, which replaceCurrent then replaces.
		editView.startSelection();
		editView.setCurrentLine(editView.getLineAt(searchMatcher.start()));
		editView.setCursorPos(editView.getPosAt(searchMatcher.start()));
		editView.setSelectionEnd(editView.getLineAt(searchMatcher.end()), editView.getPosAt(searchMatcher.end()));
		searchEditText.requestFocus();
		editView.keepCursorVisible = true;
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
			editView.beginUndoGroup();
			editView.deleteSelection();
			editView.insertText(out, editView.getCursorPos(), editView.getCurrentLineNum());
			editView.endUndoGroup();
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
		clearSearchCache(); editView.stopSelection();
		if (searchEditText.getText().toString().equals("")) { Toast.makeText(this, getString(R.string.search_empty_string), 1).show(); return false; }
		try{
			searchPattern = java.util.regex.Pattern.compile(searchEditText.getText().toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}catch(Exception e){
			Toast.makeText(this, getString(R.string.search_error_re)+e.getLocalizedMessage(), 1).show();return false; 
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
			arr.add(editView.new InsertAction(editView.getLineAt(searchMatcher.start()), editView.getPosAt(searchMatcher.start()), out, false));
			arr.add(editView.new DeleteAction(editView.getLineAt(searchMatcher.start()), editView.getPosAt(searchMatcher.start()), editView.getLineAt(searchMatcher.end()), editView.getPosAt(searchMatcher.end())));
		}
		// The whole batch becomes one undo group, so a single undo reverts every replacement.
		editView.beginUndoGroup();
		// Applies the actions backwards, from the last match to the first. For each match the
		// delete (recorded second) runs before its insert. Going from the end keeps the earlier
		// recorded positions valid. Example: "ab" matched at offsets 3 and 10 and replaced by
		// "xyz" gives an edit at 10 first and then at 3; the other order would shift the second
		// match by one.
		for(int i = arr.size()-1; i>=0; i--){
			arr.get(i).apply();
			editView.addUndoAction(arr.get(i));
		}
		editView.endUndoGroup();
		return true;
	}
	/**
	 * The editor content goes into the document before any write. A never-saved document goes to
	 * the save-as screen instead. The saved flag is set only when the write succeeds.
	 */
	public void saveFile(){
		OpenDocument doc = MainActivity.getAppState().getCurrentDocument();
		saveEditorState();

		if (!doc.isNewFile()) {
			Toast.makeText(this, getString(R.string.save_file), 0).show();
			SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
			String data = editor.getText().toString();
			boolean ok = appState.writeFile(doc.getPath(), data, doc.getEncoding(), doc.saveFormat);
			if (!ok) { Toast.makeText(this, getString(R.string.save_error)+appState.getLastError()+doc.getPath(), 0).show(); }
			else {
				doc.setSaved(true);
			}
			showFileInfo(doc);
			((BaseAdapter)filesList.getAdapter()).notifyDataSetChanged();
			MainActivity.getAppState().documentSaved();
		}
		else {
			launchFileSave(doc);
		}
	}

	protected void showPhpUpgradeDialog() {

		android.support.v7.app.d.a a = new android.support.v7.app.d.a(MainActivity.this);
		a.a(R.string.php_free_head);
		a.d(R.layout.php_free);
		a.a(R.string.no_thanks_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		});
		a.b(R.string.get_full_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldaria.anwriter.pro")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ansmsoft.anwriter.pro")));
				}
				dialog.cancel();
			}

		});
		a.c();

	}

	protected void showRateDialog() {

		android.support.v7.app.d.a a = new android.support.v7.app.d.a(MainActivity.this);
		a.a(R.string.rate_head);
		TextView tw = new TextView(this);
		tw.setPadding(40,20,40,20);
		tw.setText(R.string.rate_us);
		a.b(tw);
		a.a(R.string.rate_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AdsHelper.rated = true;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldaria.anwriter")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ansmsoft.anwriter")));
				}
				dialog.cancel();
			}

		});
		a.c(R.string.rate_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		});
		a.b(R.string.rate_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AdsHelper.rated = true;
				dialog.cancel();
			}
		});
		a.c();

	}
	protected void showOldFilesDialog() {

		if(!AdsHelper.oldFilesWarned){
			android.support.v7.app.d.a a = new android.support.v7.app.d.a(MainActivity.this);
			a.a(R.string.old_files_head);
			TextView tw = new TextView(this);
			tw.setPadding(40,20,40,20);
			tw.setText(R.string.old_files_message);
			a.b(tw);
			a.a(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {dialog.cancel();
				}
			});
			drawerLayout.e(Gravity.LEFT);
			a.c();
			AdsHelper.oldFilesWarned = true;
		}

	}
	protected void showProAdDialog() {

		android.support.v7.app.d.a a = new android.support.v7.app.d.a(MainActivity.this);
		a.a(R.string.pro_ad_head);
		a.d(R.layout.pro_ad);
		a.a(R.string.no_thanks_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		});
		a.b(R.string.get_full_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldaria.anwriter.pro")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ansmsoft.anwriter.pro")));
				}
				dialog.cancel();
			}

		});
		a.c();

	}
	/**
	 * adCounter rises by one on every activity result, cancelled ones included. On multiples of
	 * 31, the rate dialog appears once per process, and never after rating or declining. On other
	 * multiples of 4, the interstitialAd path is tried first except on multiples of 5. Otherwise
	 * the pro dialog shows, but only while the counter is below 50. Example: 20 and 40 show the
	 * pro dialog, while 60 shows nothing if the interstitialAd check fails.
	 */
	protected void maybeShowAd(){

		adCounter++;
		if(adCounter%31==0 && !AdsHelper.rated && !AdsHelper.rateAsked){
			AdsHelper.rateAsked = true;
			showRateDialog();
		}
		else if(adCounter%4==0){
			if(interstitialAd!=null && interstitialAd.a() && adCounter%5 != 0){
				interstitialAd.b();
			}
			else if(adCounter<50){
				showProAdDialog();
			}
		}

	}
	/**
	 * If afterAt falls beyond the list after the close, document 0 is loaded instead.
	 */
	public void closeFileAt(int toClose, int afterAt){

		appState.closeDocument(toClose);

		refreshFileList();
		editorLoaded = false;
		if(afterAt<appState.getDocuments().size()){
			loadDocumentAt(afterAt);
		}
		else{
			loadDocumentAt(0);
		}
		MainActivity.getAppState().documentsChanged();

	}

	protected void showFileInfo(OpenDocument op){
		((TextView)findViewById(R.id.fileNameView)).setText(op.getName());
		((TextView)findViewById(R.id.filePathView)).setText(op.getPath());
		File fi = new File(op.getPath());
		((TextView)findViewById(R.id.fileSizeView)).setText(String.valueOf(fi.length()));

	}

	/**
	 * The editor state is saved first, because loading the new document changes the current index.
	 * Duplicates are detected by canonical path. A path that cannot be made canonical never counts
	 * as the same file.
	 */
	protected void openFileFromPath(String path, String encoding){

		saveEditorState();
		StringBuilder content;
		OpenDocument doc = new OpenDocument(path, encoding, "", this);
		content = appState.readFile(doc);
		if (content != null) {
			boolean isDup = false;
			int cnt = 0;
			for(int i=0; i<appState.getDocuments().size(); i++){
				File newF = new File(path);
				File oldF = new File(appState.getDocuments().get(i).getPath());
				boolean isSame = false;
				try {
					isSame = newF.getCanonicalPath().equals(oldF.getCanonicalPath());
				} catch (Exception e2) {}
				if(isSame){
					isDup = true; cnt = i;
					break;
				}
			}
			// An already open file is re-read into its existing tab instead of adding a second
			// one. The editor is refreshed directly only when that tab is current.
			if(isDup){
				Toast.makeText(this, getString(R.string.open_reread), 0).show();
				appState.getDocuments().get(cnt).setContent(content.toString());
				if(cnt==MainActivity.getAppState().getCurrentIndex()) {
					editView.setText(MainActivity.getAppState().getCurrentDocument().getContent());
					editView.setCurrentLine(editView.convertLine(MainActivity.getAppState().getCurrentDocument().currentLine));
				}
				refreshFileList();
				filesList.setSelection(cnt);
				loadDocumentAt(cnt);
				return;
			}

			doc.setContent(content.toString());
			doc.setSaved(true); appState.getDocuments().add(doc);
			refreshFileList();
			MainActivity.getAppState().documentAdded();
			filesList.setSelection(appState.getDocuments().size()-1);
			loadDocumentAt(appState.getDocuments().size()-1);
			doc.parser.parse(doc.getContent(), editView);
		} else {
			Toast.makeText(this, getString(R.string.open_error)+'\n'+path, 1).show();
		}
		// The warning depends on more than 10 open documents and shows at most once per process.
		if(MainActivity.getAppState().getDocuments().size()>10){
			showOldFilesDialog();
		}


	}

	/**
	 * The hintPath decides both the tab name and the syntax parser. The content comes only from
	 * inputStream. size is passed on to readStream as the expected length.
	 */
	protected void openFileFromStream(String hintPath, String encoding, InputStream inputStream, int size){
		saveEditorState();
		StringBuilder content;
		OpenDocument doc = new OpenDocument(hintPath, encoding, "", this);
		// A stream has no place on disk yet, so it is marked new and the next saveFile asks for a
		// location.
		doc.setNewFile(true);
		content = appState.readStream(doc, inputStream, size);
		File f = new File(hintPath);
		String useful = hintPath;
		if (content != null) {
			int ind = hintPath.lastIndexOf('.');
			String nm = hintPath, ext = "";
			if(ind != -1){ nm = hintPath.substring(0, ind); ext = hintPath.substring(ind);}
			boolean dup = true; int cnt = 1;
			// pick a name that is neither open nor already on disk, trying up to 20 numbered variants
			while(dup){
				dup = false;
				for(int i=0; i<appState.getDocuments().size(); i++){
					File oldF = new File(appState.getDocuments().get(i).getPath());
					boolean isSame = false;
					try {
						isSame = f.getCanonicalPath().equals(oldF.getCanonicalPath());
					} catch (Exception e2) {}
					if(isSame){
						dup = true;
						break;
					}
				}
				if(f.exists()){dup=true;}
				// Example: if temp/notes.txt is open or exists, the candidates are notes(1).txt,
				// notes(2).txt and so on. With no dot, the suffix goes at the end, as in
				// README(1).
				if(dup){useful = nm+"("+cnt+")"+ext; f = new File(useful);}
				cnt++;
				// After notes(20).txt is set, the loop stops and keeps that name without checking
				// it.
				if(cnt>20){
					break;
				}

			}
			doc.setPath(useful);
			doc.setContent(content.toString());
			doc.parser.parse(doc.getContent(), editView);
			appState.getDocuments().add(doc);
			refreshFileList();
			MainActivity.getAppState().documentAdded();
			filesList.setSelection(appState.getDocuments().size()-1);
			loadDocumentAt(appState.getDocuments().size()-1);
		} else {
			Toast.makeText(this, getString(R.string.open_error)+"\naddr:"+hintPath, 1).show();
		}
		if(MainActivity.getAppState().getDocuments().size()>10){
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
				AdsHelper.viewMode = false;
				editViewButton.setImageResource(R.drawable.ic_mode_edit_cross2);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};
	public void showViewModeDialog(){

		android.support.v7.app.d.a builder = new android.support.v7.app.d.a(MainActivity.this);
		builder.b(R.string.view_mode_request).a(R.string.yes_button, viewModeListener)
		.b(R.string.no_button, viewModeListener).c();

	}


	public void notifyFilesChanged(){

		((BaseAdapter)filesList.getAdapter()).notifyDataSetChanged();

	}

	protected boolean immersiveMode = true;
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
	public void toggleImmersiveMode(){
		if(immersiveMode){
			if(Build.VERSION.SDK_INT >= 19){
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						);
			}
			g().c();
			immersiveMode = false;
			editView.requestFocus();
		}
		else{
			if(Build.VERSION.SDK_INT >= 19){
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_VISIBLE);
			}
			g().b();
			immersiveMode = true;
		}
	}

	public void launchFileSave(OpenDocument op){
		Intent in = new Intent(this, FilesSaveActivity.class);
		in.putExtra(AppStorageExplorerBase.EXTRA_FILE_NAME, op.getName());
		in.putExtra(AppStorageExplorerBase.EXTRA_FILE_PATH, op.getPath());
		in.putExtra(AppStorageExplorerBase.EXTRA_ENCODING, op.getEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_DEFAULT_ENCODING, appState.getDefaultEncoding());
		in.putExtra(AppStorageExplorerBase.EXTRA_RECENT_PATHS, appState.getRecentPaths().toArray(new String[appState.getRecentPaths().size()]));
		in.putExtra(AppStorageExplorerBase.EXTRA_SAVE_OPTIONS, appState.getSaveOptions());
		in.putExtra(AppStorageExplorerBase.EXTRA_EXPLORER_OPTIONS, appState.getExplorerOptions());
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(in, valueTwo);
	}
	/**
	 * The editor state is saved into the current document only when editorLoaded is set. Callers
	 * that have already replaced or removed the current document clear that flag first, so the old
	 * editor text is not written into the wrong document.
	 */
	public void loadDocumentAt(int ind){
		// editorLoaded becomes true unconditionally. The statement after the if is not part of it.
		if(editorLoaded) saveEditorState(); editorLoaded = true;
		appState.setCurrentIndex(ind);
		SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
		OpenDocument doc = appState.getCurrentDocument();
		editor.stopSelection();
		editor.setParser(doc.parser);
		editor.setDataFromDoc(doc);
		clearSearchCache();
		completionsView.setText(editor.getInsertionsText());
		showFileInfo(doc);
		filesList.setSelection(ind);
		editor.invalidate();
	}

	public void reloadEditor(){

		editView.resetState();
		editorLoaded = false;
		refreshFileList();
		appState.getCurrentDocument().parser.parse(currentDocument.getContent(), editView);
		
		
	}
protected OpenDocument currentDocument;
	public void initEditor(){
		setMainLayout();
		editView = (SyntaxEditText)findViewById(R.id.editView);
		editView.setParser(appState.getCurrentDocument().parser);
		currentDocument = appState.getCurrentDocument();
		editView.setDataFromDoc(currentDocument);
	}
	public void showWelcomeDialogs(){

		if(AdsHelper.firstLaunch){
			AdsHelper.firstLaunch = false;

			android.support.v7.app.d.a a = new android.support.v7.app.d.a(MainActivity.this);
			a.a(R.string.welcome);
			a.d(R.layout.welcome);
			a.a(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					showPrivacyDialog();
				}
			});
			a.c();
		}
		else if(AdsHelper.newVersionLaunch){
			AdsHelper.newVersionLaunch = false;

			android.support.v7.app.d.a a = new android.support.v7.app.d.a(MainActivity.this);
			a.a(R.string.welcome);
			a.d(R.layout.welcomenewversion);
			a.a(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			a.c();
		}
		// The version preference is written on every call, whichever dialog ran.
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putInt(AdsHelper.PREF_VERSION, 20);
		ed.commit();
	}
	private void showPrivacyDialog(){

		android.support.v7.app.d.a a = new android.support.v7.app.d.a(MainActivity.this);
		a.a(R.string.welcome_priv);
		LayoutInflater layoutInflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.welcome_privacy, null);
		a.b(v);
		a.a(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		WebView wv = (WebView) v.findViewById(R.id.policyWebView);
		wv.loadUrl("file:///android_asset/privacy.html");
		a.c();

	}
	public void initDrawer(){

		android.support.v7.app.a ab = g();
		if(ab != null){
			ab.a(true);
			ab.b(true);
			ab.a(new ColorDrawable(0xFF888888));
		}
		drawerLayout= (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerToggle = new android.support.v7.app.b(this,
				drawerLayout, R.string.dr_open, R.string.dr_close)
		{
			public void a(View view) {
				MainActivity.this.d();
				((InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
			}
			public void a(View drawerView, float slideOffset) {
				MainActivity.this.d();
			}
			public void b(View view) {
				MainActivity.this.d();
				editView.requestFocus();
				editView.restoreEditing();
			}
		};
		initAds();

		drawerLayout.setDrawerListener(drawerToggle);
	}

	public static AdsHelper getAppState() {
		return appState;
	}
	/**
	 * Two presses within 1500 ms exit after saving. Every press resets the timer, so presses 1 s
	 * apart exit on the second.
	 */
	@Override public void onBackPressed() {
		long time = System.currentTimeMillis();
		if (time-lastBackPress < 1500) {
			savePreferences();
			MainActivity.getAppState().documentSaved();
			super.onBackPressed();
		} else Toast.makeText(this, R.string.exit_twice, 0).show();
		lastBackPress = time;
	}
	/**
	 * Request codes: 1 open, 2 save as, 3 settings, 4 help, 5 FTP save, 6 FTP open. The ad counter
	 * advances on every result, including cancelled ones.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		maybeShowAd();
		editView.requestLayout();
		if (requestCode == valueOne && resultCode == Activity.RESULT_OK) {
			if(resultIntent == null){ return; }
			String newName = resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_RESULT_PATH);
			String encoding = resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_ENCODING);
			String fileNameFromBytes = resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_FILE_NAME);
			// A picker that returns bytes and a name, but no path, is opened as a stream under the
			// temp directory using only the name's last segment.
			if((newName == null) && (fileNameFromBytes != null)){
				byte[] bt = resultIntent.getByteArrayExtra(AppStorageExplorerBase.EXTRA_FILE_BYTES);
				if(bt!=null){
					Toast.makeText(this, "Try to open file with stream!", 0).show();
					openFileFromStream(MainActivity.getAppState().getTempDirectory()+"/"+new File(fileNameFromBytes).getName(), encoding, new ByteArrayInputStream(bt), bt.length);
				}
			}
			else{
				openFileFromPath(newName, encoding);
				// The PHP dialog is chosen only by the ".php" suffix of the returned path.
				if((newName != null) && (newName.endsWith(".php"))){
					showPhpUpgradeDialog();
				}
			}


			MainActivity.getAppState().documentsChanged();
		}
		else if (requestCode == valueTwo && resultCode == Activity.RESULT_OK) {
			SyntaxEditText editor = (SyntaxEditText)findViewById(R.id.editView);
			String data = editor.getText().toString();
			OpenDocument doc = appState.getCurrentDocument();
			String fullName = resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_RESULT_PATH);
			String encoding = resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_ENCODING);
			boolean ok = appState.writeFile(fullName, data, encoding, doc.saveFormat);
			File f = new File(fullName);
			String parent = f.getParentFile().getPath();
			appState.setLastDirectory(parent);
			if(!ok){ Toast.makeText(this, getString(R.string.save_error)+appState.getLastError()+resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_RESULT_PATH), 0).show(); }

			String ext1 = "", ext2 ="";
			// The extension is taken from the last dot, but only when that dot is past index 0.
			// Example: "/a/b.txt" gives ".txt", and ".bashrc" gives "".
			int ind1 = doc.getPath().lastIndexOf('.'); if(ind1 > 0 && doc.getPath().length() > ind1) ext1 = doc.getPath().substring(ind1);
			int ind2 = fullName.lastIndexOf('.'); if(ind2 > 0 && fullName.length() > ind2) ext2 = fullName.substring(ind2);
			List<OpenDocument> vals = appState.getDocuments();
			// Another open document with exactly the same path string is closed, so two tabs never
			// point at one file. This compares plain strings, not canonical paths.
			for(int i =0; i<vals.size(); i++){
				if(vals.get(i).getPath().equals(resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_RESULT_PATH))){
					if(vals.get(i) != doc){
						Toast.makeText(this, getString(R.string.remove_same)+resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_RESULT_PATH), 0).show();
						appState.closeDocument(i);
						break;
					}
				}
			}
			doc.setEncoding(resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_ENCODING));
			doc.setPath(resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_RESULT_PATH));
			doc.setContent(data);
			doc.setNewFile(false);
			// The document is reparsed with a parser built from the new name only when the
			// extension changed, as in ".txt" to ".html".
			boolean needReparse = (!ext1.equals(ext2));
			if(needReparse) {doc.parser = new SyntaxParser(this, fullName); doc.parser.parse(data, editView);}
			doc.setSaved(true); notifyFilesChanged();
			refreshFileList();
		}
		else if(requestCode == valueThree){
			if(AdsHelper.recreateNeeded){
				AdsHelper.recreateNeeded = false;
				recreate();
			}
			appState.applySettings();
			getEditView().setDataFromDoc(MainActivity.getAppState().getCurrentDocument());
		}
		if(requestCode == valueSix && resultCode == Activity.RESULT_OK ){
			if(resultIntent==null){
				Toast.makeText(this, "Empty Result FTP", 0).show();
				return;
			}
			String filenameFTP= resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_FILE_NAME);
			String encodingFTP= resultIntent.getStringExtra(AppStorageExplorerBase.EXTRA_ENCODING);
			byte[] ftpBytes =  resultIntent.getByteArrayExtra(AppStorageExplorerBase.EXTRA_FILE_BYTES);
			// Both name and encoding must be non-empty. Bytes may still be null, and then nothing
			// is opened.
			if((filenameFTP==null)||(encodingFTP==null)||filenameFTP.equals("")||encodingFTP.equals("")){
				Toast.makeText(this, getString(R.string.file_cant), 1).show();
				return;
			}
			if((filenameFTP!=null)&&(ftpBytes!=null)){
				Toast.makeText(this, "Try to open file with stream!", 0).show();
				openFileFromStream(MainActivity.getAppState().getTempDirectory()+"/"+new File(filenameFTP).getName(), encodingFTP, new ByteArrayInputStream(ftpBytes), ftpBytes.length);
			}
		}
		savePreferences();
		MainActivity.getAppState().documentsChanged();
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.topButton){
			editView.scrollToTop();
		}
		else if(view.getId() == R.id.bottomButton){
			editView.scrollToBottom();
		}
		else if(view.getId() == R.id.backButton){
			editView.goBack();
		}
		else if(view.getId() == R.id.forwardButton){
			editView.goForward();
		}
		else if(view.getId() == R.id.contextMenuButton){
			if (!AdsHelper.viewMode) editView.showEditMenu();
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
			appState.spellCheck = !appState.spellCheck;
			if(appState.spellCheck){
				editSpellButton.setImageResource(R.drawable.ic_spellcheck_not);
			}
			else{
				editSpellButton.setImageResource(R.drawable.ic_spellcheck);
			}
		}
		else if(view.getId() == R.id.editViewButton){
			// Toggles view mode. Entering it hides the soft keyboard.
			AdsHelper.viewMode ^= true;
			if(AdsHelper.viewMode){
				editView.requestFocus();
				editView.hideSoftInput(editView);
				editViewButton.setImageResource(R.drawable.ic_mode_edit);
			}
			else{
				editViewButton.setImageResource(R.drawable.ic_mode_edit_cross2);
			}
			return;
		}
		else if(view.getId() == R.id.shiftRightButton){
			if (!AdsHelper.viewMode) editView.shiftRight();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.shiftLeftButton){
			if (!AdsHelper.viewMode) editView.shiftLeft();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.selectAllButton){
			editView.selectAllText();
			return;
		}
		else if(view.getId() == R.id.searchButton){
			findNext();
			return;
		}
		else if(view.getId() == R.id.replaceButton){
			if (!AdsHelper.viewMode) replaceCurrent();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.replaceAllButton){
			if (!AdsHelper.viewMode) replaceAll();
			else {
				showViewModeDialog();
			}
			return;
		}
		else if(view.getId() == R.id.selectButton){
			if(editView.isSelecting()){
				editView.stopSelection();
			}
			else{
				editView.startSelection();
			}
		}
		else if(view.getId() == R.id.toggleNavigation){
			if(navigationShown){
				statusBarNavLayout.setVisibility(View.GONE);
				navigationShown = false;
				toggleNavButton.setBackgroundColor(selectedColor);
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
		drawerToggle.a(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int toRemove = info.position;
		int wasAt = appState.getCurrentIndex();
		saveEditorState();
		// Close all leaves one new empty document, so the list is never empty. Close others keeps
		// the long-pressed document and puts it at index 0.
		if (item.getItemId() == R.id.contextClose) { closeFileAt(toRemove, wasAt); }
		else if (item.getItemId() == R.id.contextCloseAll) { appState.getDocuments().clear(); appState.addNewDocument(); appState.setCurrentIndex(0); refreshFileList(); editorLoaded = false; loadDocumentAt(0); MainActivity.getAppState().documentsChanged(); }
		else if (item.getItemId() == R.id.contextCloseOthers) { OpenDocument doc = appState.getDocuments().get(toRemove); appState.getDocuments().clear(); appState.getDocuments().add(doc); appState.setCurrentIndex(0); refreshFileList(); editorLoaded = false; loadDocumentAt(0); MainActivity.getAppState().documentsChanged(); }
		else { return super.onContextItemSelected(item); }

		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent();


        // The previous handler is kept so the crash handler can pass the error on after its toast.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		initAppState();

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
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}		
		});
		descriptionLayout.setBackgroundColor(grayColor);
		LinearLayout sideLayout = (LinearLayout)findViewById(R.id.sideLinearLayout);
		sideLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}		
		});
		// Comes after initFileList, because it rebuilds the list through refreshFileList.
		reloadEditor();
		initDrawer();
		showWelcomeDialogs();
        int hasWrite = android.support.v4.a.a_2.b(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWrite != PackageManager.PERMISSION_GRANTED){
            // Request code 506 is the one handled in onRequestPermissionsResult. A denial only
            // shows a toast.
            android.support.v4.app.a.a(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 506);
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
		loadDocumentAt(position);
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
		if (drawerToggle.a(item)) { return true; }

		if (item.getItemId() == R.id.saveItem) { saveFile(); }
		else if (item.getItemId() == R.id.settingsItem) { showSettings(); }
		else if (item.getItemId() == R.id.helpItem) { showHelp(); }
		else if (item.getItemId() == R.id.privacyItem) { showPrivacyDialog(); }
		else if (item.getItemId() == R.id.copyItem) { if (editView.isSelecting()) editView.copyText(); }
		else if (item.getItemId() == R.id.pasteItem) {
			if (!AdsHelper.viewMode) editView.pasteText(); else showViewModeDialog();
		}
		else if (item.getItemId() == R.id.undoItem) { editView.finishInput(); editView.undo();}
		else if (item.getItemId() == R.id.searchItem) { toggleSearchBar(); }
		else if (item.getItemId() == R.id.toolsItem) { toggleToolsBar(); }
		// This starts a second, independent if-chain. Items from the first chain simply fall
		// through it.
		if (item.getItemId() == R.id.openItem) { openFile(); }
		else if (item.getItemId() == R.id.newItem) { saveEditorState(); newFile(); MainActivity.getAppState().documentsChanged(); editView.finishInput(); }
		else if (item.getItemId() == R.id.saveAsItem) { launchFileSave(appState.getCurrentDocument()); }
		else if (item.getItemId() == R.id.openFTPitem) { launchFtpOpen(); }
		else if (item.getItemId() == R.id.saveFTPitem) { launchFtpSave(); }
		else if (item.getItemId() == R.id.openBrowserItem) {
			OpenDocument doc = MainActivity.getAppState().getCurrentDocument();
			// The file must be saved on disk with no pending edits, because the browser opens the
			// file itself.
			if(doc.isNewFile() || !doc.isSaved()){
				Toast.makeText(this, getString(R.string.browser_save), 0).show();
			}
			else{
				// Only fileType 1 can be previewed.
				if(doc.parser.fileType == 1){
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
						android.support.v7.app.d.a d = new android.support.v7.app.d.a(MainActivity.this);
						d.a(R.string.preview_message_head);
						TextView tw = new TextView(this);
						tw.setPadding(40,20,40,20);
						tw.setText(R.string.preview_message_body);
						d.b(tw);
						d.a(R.string.close_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						d.c();
					}
				} catch (Exception e) {
					// Only FileUriExposedException on API 24 and above gets a fallback. Other
					// exceptions are ignored.
					if(android.os.Build.VERSION.SDK_INT >= 24){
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
							Uri tempuri =  android.support.v4.a.b.a(this, getProviderAuthority(), fi); intent.setDataAndType(tempuri, "text/html"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); Intent openInChooser = Intent.createChooser(intent, "Open the file in:"); if (intent.resolveActivity(getPackageManager()) != null) { startActivity(openInChooser); } else{
								android.support.v7.app.d.a d = new android.support.v7.app.d.a(MainActivity.this);
								d.a(R.string.preview_message_head);
								TextView tw = new TextView(this);
								tw.setPadding(40,20,40,20);
								tw.setText(R.string.preview_message_body);
								d.b(tw);
								d.a(R.string.close_button, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								d.c();
							}
						}
					}
				}
				}else{
					Toast.makeText(this, getString(R.string.browser_wrong_file), 0).show();
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.a();
	}

	/**
	 * Applies the keyboard setting each time the activity comes back to the front.
	 */
	@Override
	protected void onPostResume(){
		super.onPostResume();
		if(editView != null && !appState.keyboardHidden){
			editView.showKeyboard();
		}
		if(appState.keyboardHidden){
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
				openFileFromPath(getIntent().getData().getPath(), appState.encoding);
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
				catch(Exception eee){Toast.makeText(this, R.string.open_error, Toast.LENGTH_SHORT).show();}
				finally{
					if(cursor!=null) cursor.close();
				}
				if(name!=null){
					String newUri = MainActivity.getAppState().getTempDirectory()+"/"+name;
					String enc = appState.encoding;
					try {
						// fileSize is always set whenever name is non-null, so intValue cannot hit
						// null here.
						openFileFromStream(newUri, enc, getContentResolver().openInputStream(uri), fileSize.intValue());
					} catch (FileNotFoundException e) {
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

		saveEditorState(); MainActivity.getAppState().documentsChanged();
		editView.hideKeyboard();

		super.onStop();
	}

	public void initFileList(){

		filesList = (ListView)findViewById(R.id.files_list);
			filesAdapter =new FilesListAdapter(this, appState.getDocuments().toArray(new OpenDocument[appState.getDocuments().size()]));
		filesList.setAdapter(filesAdapter); filesAdapter.notifyDataSetChanged();
		filesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		filesList.setBackgroundColor(appState.listBackgroundColor);
		registerForContextMenu(filesList);
		filesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				loadDocumentAt(position);
				filesAdapter.notifyDataSetChanged();
			}});
		if(appState ==null){
			Toast.makeText(this, getString(R.string.settings_null), 0).show();
		}

	}

	public void initStatusBar(){
		searchLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
		searchLayout.setBackgroundColor(grayColor);
		toolsLayout = (LinearLayout) findViewById(R.id.toolsLinearLayout);
		toolsLayout.setBackgroundColor(grayColor);
		// Restores the tools bar visibility from settings. The layout default is used otherwise.
		if(appState.toolsBarShown){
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
		selectButton.setBackgroundColor(selectedColor);
		toggleNavButton = (ImageButton)findViewById(R.id.toggleNavigation);
		toggleNavButton.setOnClickListener(this); toggleNavButton.setBackgroundColor(selectedColor);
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
						if(AdsHelper.viewMode){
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
						int delta = Math.round(pos/w);
						editView.insertCompletion(delta);
						editView.requestFocus();
					}
				} catch (Exception e) {}
				return true;
			}});
	}

	public void initToolButtons(){
		closeToolsButton = (ImageButton)findViewById(R.id.closeToolsBarImageButton); closeToolsButton.setOnClickListener(this);
		// Spell check is forced off and its button hidden on every create.
		editSpellButton = (ImageButton)findViewById(R.id.editSpellButton); appState.spellCheck = false; editSpellButton.setVisibility(View.GONE);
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
				clearSearchCache();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}});
		final MainActivity instance = this;
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only key-down events search. A null event does nothing. Returning false lets
				// default handling continue.
				if (event == null) {

				} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					instance.findNext();
					Log.v("anWriter search:", "Try to set focus!"+searchEditText.requestFocus()+" "+searchEditText.isFocusable());
				}
				return false;
			}
		});
		replaceEditText = (EditText)findViewById(R.id.replaceEditText); replaceEditText.setTextColor(textColor); replaceEditText.setHintTextColor(Color.LTGRAY); replaceEditText.setTypeface(android.graphics.Typeface.MONOSPACE);
		closeSearchButton = (ImageButton)findViewById(R.id.closeSearchBarImageButton); closeSearchButton.setOnClickListener(this);
	}

	protected void initAds(){

		interstitialAd = new com.google.android.gms.ads.g(this);
		getAppState();
		interstitialAd.a(this.getString(R.string.interstitial_ad_unit_id));
		com.google.android.gms.ads.a_2 mAdlistener = new com.google.android.gms.ads.a_2(){
			@Override
			public void a() {
				loadAdRequest();
			}
		};
		// loadAdRequest runs once here and again each time the listener callback fires.
		interstitialAd.a(mAdlistener);
		loadAdRequest();
	}

	protected void loadAdRequest(){

		// Any failure building or loading the request is swallowed, so it never reaches the crash
		// handler.
		try{
			c_2 request = new c_2.a()
			.b(c_2.a_4)
			.b("35E3FB57806049D4A8A3D31C0724820A")
			.b("57D16825EDFEAC49AEA3FFD052F4FDD6")
			.b("6632214042CF8B2BFC4AFCDC753A88AF")
			.b("8E6E8D56D2C436B488A107C198C138A8")
			.b("F6AB1BE68085007724BAA0CA34733D55")
			.b("7771505E9923A4B3E603944E2C2BA65B")
			.b("F6B52DD354A9969548A2C9D005CC4301")
			.b("2588DA4983EC9D3F9798691D205B5CCB")
			.b("0526E501297CB8EA32BFCA33307D173E")
			.b("FE16E36934B29D8F9148ECB838B38BD9")
			.b("C15BB6AF29494A9E6FFF404F08530466")
			.b("C7709EA5C570008C507837DC1DCB76BF")
			.b("9BEE71F045C2DC8DA04E49CF03F08E19")
			.b("E28C63D2F3BF87ACB9AF3367331DDEE5")
			.b("DFBAC46B0E74A1E2F78B961C8F9BAC0A")
			.a();
			interstitialAd.a(request);

		}catch(Throwable t){

		}

	}

	public ListView getFileList(){
		return filesList;
	}

	protected void setMainLayout(){
		setContentView(R.layout.main);
	}

	/**
	 * Also calls saveEditorState, so the current document is captured whenever preferences are
	 * written. commit() writes synchronously.
	 */
	public void savePreferences(){

		StringBuilder b = new StringBuilder();
		new HashSet<String>();
		// Only the first 7 recent paths are stored, joined with '?'. Example: ["/a","/b"] gives
		// "/a?/b".
		for (int i =0; i<appState.getRecentPaths().size(); i++) {
			if(i>=7) { break; }
			if (i != 0) { b.append('?'); }
			b.append(appState.getRecentPaths().get(i));
		}
		saveEditorState();
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putString(AdsHelper.PREF_RECENT_PATHS, b.toString());
		ed.remove(AdsHelper.PREF_OBSOLETE);
		ed.putInt(AdsHelper.PREF_CURRENT_INDEX, appState.getCurrentIndex());
		ed.putInt(AdsHelper.PREF_SAVED_POSITION, appState.getSavedPosition());
		String[] encs = appState.getEncodings();
		b = new StringBuilder();
		// Encodings are joined with ';' in array order. An empty array stores "".
		for (int i =0; i<encs.length ; i++) {
			if (i != 0) { b.append(';'); }
			b.append(encs[i]);
		}
		ed.putString(AdsHelper.PREF_ENCODINGS, b.toString());
		ed.putBoolean(AdsHelper.PREF_RATED, AdsHelper.rated);
		// The login is stored only when remembering is on and host, user and password are all
		// non-empty. If remembering is on but a field is empty, any previously stored value stays
		// unchanged. Fields are joined with "*???*".
		if(FTPSaveActivity.rememberLogin && FTPSaveActivity.host!=null && !FTPSaveActivity.host.equals("") && FTPSaveActivity.user!=null && !FTPSaveActivity.user.equals("") && FTPSaveActivity.password!=null && !FTPSaveActivity.password.equals("")){
			String valueToPut = FTPSaveActivity.host+"*???*"+FTPSaveActivity.user+"*???*"+FTPSaveActivity.password+"*???*"+FTPSaveActivity.port+"*???*"+FTPSaveActivity.directory;
			ed.putString(AdsHelper.PREF_FTP_LOGIN, valueToPut);
		}
		else if(!FTPSaveActivity.rememberLogin){
			ed.remove(AdsHelper.PREF_FTP_LOGIN);
		}


		// Only two states are stored: 0 when the first option is selected, 1 for anything else.
		if(appState.getSelectedOption().equals(appState.getOptions()[0])){
			ed.putInt(AdsHelper.PREF_SELECTED_OPTION, 0);
		}else{
			ed.putInt(AdsHelper.PREF_SELECTED_OPTION, 1);
		}

		// maps are written as "key:value?key:value", separated by "!"
		StringBuilder nu = new StringBuilder();
		Map<Integer, Integer>[] m = appState.getSavedMaps();
		m[0].keySet().iterator();
		for(int i = 0; i< (m.length); i++){
			Iterator<Integer> it = m[i].keySet().iterator();
			Integer el = null;
			Map<Integer, Integer> em = null;
			boolean done = true;
			if(i!=0) nu.append("!");
			// The first key is written without a separator and later keys with "?". The done flag
			// alternates between key and value. Example: maps {1=5, 2=9} and {} are written as
			// "1:5?2:9!". An empty map adds nothing but still gets its "!" separator.
			if(it.hasNext()) { el = it.next(); nu.append(el); nu.append(':'); em = m[i]; done = false;}
			while(true){
				if(done) {
					if(it.hasNext()){
						el = it.next(); nu.append("?"); nu.append(el); nu.append(':'); em = m[i]; done = false;
					}
					else{
						break;
					}
				}
				else{
					done = true;
					nu.append(em.get(el));
				}
			}
		}

		ed.putString(AdsHelper.PREF_SAVED_MAPS, nu.toString());
		ed.putBoolean(AdsHelper.PREF_SHOW_LINE_NUMBERS, appState.showLineNumbers);
		ed.putBoolean(AdsHelper.PREF_WORD_WRAP, appState.wordWrap);
		ed.putBoolean(AdsHelper.PREF_AUTO_INDENT, appState.autoIndent);
		ed.putBoolean(AdsHelper.PREF_AUTO_COMPLETE, appState.autoComplete);
		ed.putBoolean(AdsHelper.PREF_KEYBOARD_HIDDEN, appState.keyboardHidden);
		ed.putBoolean(AdsHelper.PREF_HIGHLIGHT_SYNTAX, appState.highlightSyntax);
		ed.putBoolean(AdsHelper.PREF_SPELL_CHECK, appState.spellCheck);
		ed.putBoolean(AdsHelper.PREF_TOOLS_BAR_SHOWN, appState.toolsBarShown);
		ed.putBoolean(AdsHelper.PREF_AUTO_SAVE, AdsHelper.autoSave);
		ed.commit();

	}

}

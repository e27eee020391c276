/*
 * Holds the editor's settings and its list of open documents. At construction it loads syntax
 * color tables from raw JSON resources and reads preference flags. It then restores open
 * documents, either from a path list stored in the preferences or from a SQLite table, and applies
 * the charset, font size, line break and FTP login data. readFile and readStream turn a file or
 * stream into text joined with "\n" and record the file's own break on the Document; writeFile
 * converts back to a chosen break and charset. These three also maintain a recent-folder list, and
 * the constructor and removeDocument keep the document list non-empty by adding an untitled
 * document.
 */
package com.seldaria.anwriter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.net.ftp.FTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.editor.Document;
import app.editor.FtpBrowserActivity;
import app.editor.ConsoleLogger;
import app.editor.ErrorLogger;

public class DocumentSettings
	{
	public boolean debugEnabled = false;
	
	/**
	 * SQLite helper for the documents table. It is an inner class, so it reads the column names,
	 * dbName and dbVersion from the enclosing instance; saveDocuments and loadDocuments each
	 * create one per call.
	 */
	public class DocumentDbHelper extends SQLiteOpenHelper 
	{
	      public DocumentDbHelper(Context ctx) 
	      {
	        super(ctx, dbName, null, dbVersion);
	      }
	      @Override
	      public void onCreate(SQLiteDatabase sqLiteDatabase) 
	      {
	        // One row per open document; _id is only a row key and no other column is unique, so
	        // the table holds exactly what saveDocuments inserts. The flag columns receive the
	        // booleans put by saveDocuments and are read back as 0 or non-zero.
	        sqLiteDatabase.execSQL("CREATE TABLE documents " + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        		columnFilePath + " TEXT," +
	        		columnCodepage + " TEXT," +
	        		columnCurrentLine + " INTEGER," +
	        		columnCursorPos + " INTEGER," +
	        		columnTopScroll + " INTEGER," +
	        		columnLeftScroll + " INTEGER," +
	        		columnIsSaved + " INTEGER," +
	        		columnText + " TEXT," +
	        		columnIsNew + " INTEGER," +
	        		columnLineBreak + " TEXT);");
	      }
	      @Override
	      public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldV, int newV) 
	      {
	      }
	}
	
	/**
	 * Preference keys read by the constructor; when KEY_PATH_LIST is absent, open documents come
	 * from the SQLite table instead.
	 */
	static public String KEY_PATHS="paths";
	static public String KEY_PATH_LIST="path_list";
	static public String KEY_CURRENT_NUM="current_num";
	static public String KEY_CHARSETS="charsets";
	static public String KEY_DEFAULT_CP="defaultCp";
	static public String KEY_FONT_SIZE="fontSize";
	static public String KEY_LINE_BREAK="lineBreak";
	
	
	static public String KEY_COLORS= "colors";
	static public String KEY_RATED="rated";
	static public String KEY_FTP_DATA="ftp_data";
	static public String KEY_IS_FIRST="isfirst";
	static public String KEY_MONO_SUPPORT="monoSupport";
	static public String KEY_DUMMY_KEYBOARD="dummyKeyboard"; 
	static public String KEY_LIGHT_THEME="lightTheme";
	static public String KEY_SHOW_SWITCH="showSwitch";
	static public String KEY_SHOW_PREVIEW="showPreview";
	static public String KEY_LINE_WRAP="lineWrap";
	static public String KEY_SPELL_CHECK="spellCheck";
	static public String KEY_TOOLS_BAR="toolsBar";
	static public String KEY_LINE_NUMS="lineNums";
	
	static public boolean isRated=false;
	static public boolean rateDialogShown=false;
	static public boolean recreatePending=false;
	static public boolean switchButtonEnabled=false;
	static public boolean showPreviewWarning=true;
	
	
	static public String KEY_CODEPAGE="codepage";
	/**
	 * KEY_EXTENSIONS names the extension array inside each syntax JSON resource, not a preference
	 * entry.
	 */
	static public String KEY_EXTENSIONS="extensions";
	
	static public boolean isFirstRun=true;
	static public boolean legacyVersion=false; // settings come from an older version
	
	/**
	 * Charset used when a document has no codepage and when writeFile gets none; the constructor
	 * may replace it from KEY_DEFAULT_CP and then from the first name in KEY_CHARSETS.
	 */
	public String charset="UTF-8";
	/**
	 * Starts empty and is set only from a KEY_CHARSETS list whose names are all available, or
	 * through setCharsetNames.
	 */
	private String[] charsetNames=new String[]{};
	static public boolean oldFilesDialogShown=false;
	static public boolean viewMode=false;

	public int dbVersion = 1; //database version
	public String dbName="filesDB"; //database name
	
	public String columnFilePath="filepath"; // file path
	public String columnCodepage="codepage"; // encoding of file
	public String columnLineBreak="linebreak"; // line break type of file
	public String columnCurrentLine="currentline"; // current line 
	public String columnCursorPos="cursorpos"; // cursor position
	public String columnTopScroll="topscroll"; // top scroll
	public String columnLeftScroll="leftscroll"; // left scroll
	public String columnIsSaved="issaved"; // is document saved?
	public String columnText="text"; // document text
	public String columnIsNew="isnew"; // is document new?
	
	
	
	protected int noValue=-1; // "no value" int value
	
	
	public int colorBackground=Color.BLACK;
	public int colorPanel=Color.rgb(50,50,50);
	public int colorSurface=Color.rgb(30,30,30);
	public int colorDivider= Color.rgb(40,40,40);
	public int colorShadow=Color.rgb(10,10,10);
	public int colorDefault=Color.DKGRAY;

	
	static public int COLOR_RED_ACCENT=Color.rgb(220, 50, 47); //solar red
	static public int COLOR_AZURE_DARK=0xff398bc6;
	static public int COLOR_TEAL_DARK=0xff2a9292;
	static public int COLOR_BLUE_DARK=0xff576ddb;
	static public int COLOR_PURPLE_DARK=0xff955ae7;
	static public int COLOR_RUST_DARK=0xffaa573c;
	static public int COLOR_SLATE=Color.rgb(88, 110, 117); //solar slate
	static public int COLOR_ORANGE_DARK=0xffa06e3b;
	static public int COLOR_PINK_DARK=0xffbf40bf;
	
	/**
	 * Eleven color slots; slot numbers are the values in tokenTypes and the "num" fields of the
	 * syntax JSON, and each row of tokenColorTable starts as a copy of this array.
	 */
	protected int[] defaultColors=new int[11];
	/**
	 * Maps a token name to a color slot 0–10; for example "jComment" maps to 3, which is
	 * COLOR_SLATE unless a syntax resource overrides slot 3.
	 */
	protected HashMap<String,Integer> tokenTypes=new HashMap<String,Integer>();
	
	/**
	 * One row per entry of SYNTAX_RESOURCES, one column per color slot.
	 */
	protected int[][] tokenColorTable; 
	private String lastError="";
	
	/**
	 * Parallel to syntaxExtensions: index i of one matches index i of the other, and that index is
	 * the syntax index used by tokenColorTable and colorMaps.
	 */
	protected static int[] SYNTAX_RESOURCES= 
		new int[] {  R.raw.syntax_text, R.raw.syntax_html,R.raw.syntax_xml,
			R.raw.syntax_css,R.raw.syntax_js, R.raw.syntax_php, R.raw.syntax_java,
			R.raw.syntax_sql, R.raw.syntax_latex, R.raw.syntax_json,R.raw.syntax_cpp,
			R.raw.syntax_python};
	/**
	 * Fallback extensions; the constructor overwrites each row with its resource's "extensions"
	 * array when that JSON parses, and because the array is static every instance sees the
	 * replacement.
	 */
	protected static String[][] syntaxExtensions= {
		new String[] {"txt"}, new String[] {"html"},new String[] {"xml"},
		new String[] {"css"},new String[] {"js"},new String[] {"php"},new String[] {"java"},
		new String[] {"sql"},new String[] {"tex"},new String[] {"json"}
		,new String[] {"c"},new String[] {"py"} };
	/**
	 * Folders placed right after defaultDir in directories; recently used folders are inserted
	 * after them. They must be added before the constructor builds directories, that is in
	 * onPreInit or onInit.
	 */
	protected List<String> extraDirectories=new ArrayList<String>();
	
	
	/**
	 * Independent of currentIndex: only setCurrentDocument changes it.
	 */
	protected Document currentDocument;
	private String defaultFileName = "noname.html";
	private String defaultDir = "/mnt/sdcard/";
	private String defaultBaseName = "noname";
	private String defaultExtension=".html";
	
	/**
	 * Index into documents; the constructor and removeDocument leave it below documents.size().
	 */
	private int currentIndex=0;
	
	private String currentPath="/mnt/sdcard/";
	/**
	 * Updated by readFile and readStream to the parent folder of the last file read.
	 */
	private String currentDir="/mnt/sdcard/";
	/**
	 * Static, so setFontSize and the KEY_FONT_SIZE preference affect every instance.
	 */
	private static int defaultFontSize=13;  
	/**
	 * Parallel to lineBreaks; the KEY_LINE_BREAK preference stores index 0 for "\n" or 1 for
	 * "\r\n".
	 */
	private final String [] escapedLineBreaks=new String[]{"\\n","\\r\\n"};
	private final String [] lineBreaks=new String[]{"\n","\r\n"};
	
	/**
	 * Break written by writeFile when none is given, and given to each document made by
	 * createNewDocument.
	 */
	private String lineBreak = "\n";
	protected Context ctx;
	/**
	 * Per syntax index, a map from color slot to color, filled from the syntax resource and then
	 * the KEY_COLORS preference; unlike tokenColorTable it holds only slots that were set.
	 */
	protected Map<Integer,Integer>[] colorMaps;
	
	public boolean monoSupport = false;
	public boolean monoFallback = true;
	public boolean dummyKeyboard = true;
	public boolean lightTheme = false;
	public boolean showPreview = true;
	public boolean showSwitch = true;
	public boolean lineWrap = false;
	public boolean spellCheck = false;
	public boolean toolsBar = false;
	static public boolean debugMode=false;
	static public boolean showLineNumbers=true;
	
	public int overflowIcon = R.drawable.ic_action_overflow;
	public int playIcon = R.drawable.ic_action_play;
	
	public String getDefaultDir()
		{
		return defaultDir;
		}
	
	public int getNoValue()
		{
		return noValue;
		}
	
	/**
	 * Returns the live list, so changes made through it are seen by removeDocument and
	 * getCurrentDocument.
	 */
	public ArrayList<Document> getDocuments()
		{
		return documents;
		}
	
	public ArrayList<String> getDirectories()
		{
		return directories;
		}
	
	public String[] getCharsetNames()
		{
		return charsetNames;
		}
	
	/**
	 * syntaxIndex is a syntax type index as in SYNTAX_RESOURCES. The row holds 11 color slots.
	 */
	public int[] getTokenColors(int syntaxIndex)
		{
		// A row starts as defaultColors and gets the syntax resource's colors written over it; the
		// KEY_COLORS preference changes only colorMaps, not this table. An index outside
		// SYNTAX_RESOURCES throws ArrayIndexOutOfBoundsException.
		return tokenColorTable[syntaxIndex];
		}
	
	public Document getCurrentDocument()
		{
		// If currentIndex has run past the end, the last document is returned: with 3 documents
		// and currentIndex 5 this gives documents.get(2). An empty list would throw, which the
		// constructor and removeDocument avoid by adding an untitled document.
		return (currentIndex<documents.size()?documents.get(currentIndex):documents.get(documents.size()-1));
		}
	
	public Document getActiveDocument()
		{
		return currentDocument;
		}

	
	public int getCurrentIndex()
		{
		return currentIndex;
		}
	
	public String getCharset()
		{
		return charset;
		}

	
	public boolean containsDocument(Document d)
		{
		return documents.contains(d);
		}
	
	/**
	 * Created in the constructor, then replaced by the result of loadDocuments when documents come
	 * from SQLite.
	 */
	private ArrayList<Document> documents;
	
	/**
	 * Converts the in-memory "\n" breaks to br, encodes with cs and overwrites path. Returns true
	 * on success, or false with lastError set on any IOException; a null or empty cs or br falls
	 * back to charset or lineBreak.
	 */
	public boolean writeFile(String path, String doc, String cs, String br)
	  {
		if (cs==null || cs.equals("")) cs=charset;
		if (br==null || br.equals("")) br=lineBreak;
		
		
		// Limit -1 keeps trailing empty pieces so a final break survives: "a\nb\n" splits to "a",
		// "b", "" and with br "\r\n" is written as "a\r\nb\r\n".
		String sp[]=doc.split("\n",-1); 
		StringBuilder sb =new StringBuilder();
		
		if (sp!=null && sp.length>0) sb.append(sp[0]);
		for (int i=1;i<sp.length; i++)
			{
			sb.append(br);
			sb.append(sp[i]);
			}
		
		doc=sb.toString();
	  
	  
	  try
	  	{
	  	String dir=(new File(path)).getParent();
	  	
	  	// Folders already at positions 0–6 stay put; a new folder, or one at position 7 or later,
	  	// moves to just after the extra directories. With two extra directories it lands at index
	  	// 3.
	  	if (directories.indexOf(dir)==-1 || directories.indexOf(dir)>6)
	  		{
	  		// Inserting at extraDirectories.size()+1 places the folder right after defaultDir and
	  		// the extra directories, so recently used folders come before older ones. A folder
	  		// listed further down moves up.
	  		directories.remove(dir);
	  		directories.add(extraDirectories.size()+1,dir);
	  		}
	  	
	    // An unknown charset name throws UnsupportedEncodingException, an IOException, before the
	    // file is opened, so it ends in the catch, returns false and leaves the file as it was.
	    byte[] bytes=doc.getBytes(cs);
	  	FileOutputStream fo=new FileOutputStream(path);
	    // The finally closes the stream even when write throws; the exception still reaches the
	    // catch below.
	    try { fo.write(bytes); } finally { fo.close(); }
	    
	    return true;
	  	}
	  catch (java.io.IOException e)
	  	{
	  	lastError="Exception:"+e.toString();
	  	}
	    
	  return false;
	  }
	
	
	
	/**
	 * Index 0 is defaultDir, then extraDirectories, then recently used folders with the newest
	 * first, then folders restored from KEY_PATHS at construction.
	 */
	private ArrayList<String> directories;
	

	/**
	 * Picks an untitled path under defaultDir that is free and appends a new Document for it; it
	 * creates no file and does not change currentIndex.
	 */
	public void createNewDocument()
		{
		String s = defaultDir+"/"+defaultBaseName+defaultExtension;
		File g = new File(s);
		boolean bContains=false;
		
		for (int i=0;i<documents.size();i++)
			{
			if (documents.get(i).getPath().equals(s)) bContains=true;
			}
		
		
		Document newDocument;
		int n=1;
		
		// Loops until the name is free both on disk and among open documents. If noname.html
		// exists and noname(1).html is open, the result is noname(2).html.
		while (g.exists() || bContains)
			{
			s = defaultDir+"/"+defaultBaseName+"("+n+")"+defaultExtension;
			g = new File(s);
			n++;
			bContains=false;
			
			for (int i=0;i<documents.size();i++)
				{
				if (documents.get(i).getPath().equals(s)) bContains=true;
				}
			}
		
		// Passes true in the position where loadDocuments passes the stored is-new flag.
		newDocument= new Document(s, charset,"",true,ctx);
		newDocument.lineBreak=lineBreak;
		documents.add(newDocument);
		}
	
	/**
	 * Returns the file's lines joined by "\n", or null if the file is over 4,000,000 bytes or any
	 * IOException occurs, including a missing file. It sets d.lineBreak, currentDir and the
	 * recent-folder list before decoding, so these change even if decoding then fails.
	 */
	public StringBuilder readFile(Document d)
	  {
		String cs;
		StringBuilder sb;
		
		cs=d.getCodepage();
		int b=0;
	  try
	  	{
	  	File ff = new File(d.getPath());
	  	if (ff.exists())
	  		{
	  		// The size limit applies only to an existing file; a missing one passes here and fails
	  		// when opened below.
	  		if (ff.length()>4000000) return null; // 4 Mb
	  		}
	  	
	  	currentDir=(ff).getParent();
	  	
	  	// Same move-up rule as writeFile, except that folders up to position 7 stay where they
	  	// are.
	  	if (directories.indexOf(currentDir)== -1 || directories.indexOf(currentDir)>7)
	  		{
	  		directories.remove(currentDir);
	  		directories.add(extraDirectories.size()+1,currentDir);
	  		}
	  	
	    String iString;
	    
	  // find LineBreak Char
	  	boolean bCRLF=false;
	    FileInputStream iStream=new FileInputStream(d.getPath());
	    // First pass over raw bytes: the file counts as CRLF as soon as a byte 13 is directly
	    // followed by 10, and the scan stops there.
	    while ((b=iStream.read())!=-1)
			{
			if (b==13 && iStream.read()==10)
				{
				bCRLF=true;
				break;
				}
			}
	    iStream.close();
	    
	    d.lineBreak="\n";
	  if (bCRLF)
	  	{
	  	d.lineBreak="\r\n";
	  	}
	    
	    // Second pass reopens the file and decodes it with the document's codepage, or with
	    // charset when that codepage is null or empty.
	    iStream=new FileInputStream(d.getPath());
	    
	    if (cs==null || cs.equals("")) cs=this.charset;
	    BufferedReader iFile = 
	                new BufferedReader(new InputStreamReader(iStream, cs));
	    
	    
	    sb= new StringBuilder();
	        
	    iString = iFile.readLine();
	    // Each "\n" goes before the next line, not after the current one, so no break follows the
	    // last line. "a\r\nb\r\n" comes back as "a\nb", because readLine reports no empty line
	    // after a final terminator.
	    while (iString != null) 
	                { 
	    			if (iString.length()>0 && iString.charAt(iString.length()-1)=='\r')
	    				{
	    				iString=iString.substring(0,iString.length()-1);
	    				}
	                sb.append(iString);
	    			iString = iFile.readLine();
	    			if (iString!=null)
	    				{
	    				sb.append("\n");
	    				}
	    			
	    			}; 
	    
	    
	    iFile.close();
	    return sb;
	    
	  	}
	  catch (java.io.IOException e)
  		{
  		}
	  return null;
	  }
	
	/**
	 * Works like readFile, but reads from is into a buffer sized from size rather than from the
	 * stream, closes is, and decodes the copy. Returns null when size is over 4,000,000, when is
	 * is null, or on any exception.
	 */
	public StringBuilder readStream(Document d, InputStream is, int size)
	  {
		String cs;
		StringBuilder sb;
		
		cs=d.getCodepage();
	
	  try
	  	{
	  	if (size>4000000) return null; // 4 Mb
	  	
	  	currentDir=(new File(d.getPath())).getParent();
	  	
	  	if (directories.indexOf(currentDir)== -1 || directories.indexOf(currentDir)>7)
	  		{
	  		directories.remove(currentDir);
	  		directories.add(extraDirectories.size()+1,currentDir);
	  		}
	  	
	    String iString;
	    
	    if (is==null) return null;
	    
	  	
	  // find LineBreak Char
	  	boolean bCRLF=false;
	  	int b;
	  	int c=0;
	  	
	  	byte[] ba=new byte[size];
	  	
	    // Copies bytes into ba while watching for a 13 followed by 10; unlike readFile it keeps
	    // scanning after a match, because every byte must be copied.
	    while ((b=is.read())!=-1 && c<size)
			{
	    	ba[c]=(byte)b;
	    	c++;
			if (b==13)
				{
				b=is.read();
				
				// When the 13 filled the last slot of ba, the byte after it is read but not
				// stored.
				if (c>=size) break;
				ba[c]=(byte)b;
				c++;
				
				if (b==10)
					{
					bCRLF=true;
					}
				}
			}
	    
	    d.lineBreak="\n";
	  if (bCRLF)
	  	{
	  	d.lineBreak="\r\n";
	  	}
	    
	    // Decoding uses the copy because the scan has already consumed is.
	    InputStream iStream = new ByteArrayInputStream(ba);
	    
	    is.close();
	    
	    if (cs==null || cs.equals("")) cs=this.charset;
	    
	    BufferedReader iFile = 
	                new BufferedReader(new InputStreamReader(iStream, cs));
	    
	    
	    sb= new StringBuilder();
	        
	    iString = iFile.readLine();
	    while (iString != null) 
	                {
	    			if (iString.length()>0 && iString.charAt(iString.length()-1)=='\r')
	    				{
	    				iString=iString.substring(0,iString.length()-1);
	    				}
	                sb.append(iString);
	    			iString = iFile.readLine();
	    			if (iString!=null)
	    				{
	    				sb.append("\n");
	    				}
	    			}; 
	    
	    iFile.close();
	    return sb;
	    
	  	}
	  catch (java.lang.Exception e)
  		{
  		}
	  return null;
	  }
	
	
	/**
	 * Removes document i and keeps currentIndex on the same document where it can. With A, B, C
	 * and current 2 (C), removing 0 leaves current 1, still C.
	 */
	public void removeDocument(int i)
		{
		if (i==currentIndex)
			{
			// Removing the current document leaves the index on the one that followed it, or past
			// the end when it was the last; the clamp below corrects that case.
			documents.remove(currentIndex);
			}	
		
		else
			{
			if(i>currentIndex)
				{
				getDocuments().remove(i);
				}
			else
				{
				getDocuments().remove(i);
				setCurrentIndex(getCurrentIndex() - 1);
				}
			}
		
		// The list is never left empty: an untitled document replaces the last one removed.
		if (getDocuments().size() == 0)
			{
			createNewDocument();
			}
		
		if (getDocuments().size() <= currentIndex)
			{
			setCurrentIndex(getDocuments().size() - 1);
			}
		}
	
	/**
	 * Rewrites the whole documents table from the open list. All rows are deleted first, then one
	 * row is inserted per document in list order, which is the order loadDocuments restores. Any
	 * exception is logged and ends the save.
	 */
	public void saveDocuments()
  	{
  	try
  		{
  		DocumentDbHelper dBHelper = 
	  	        new DocumentDbHelper(ctx);
  	    
  	    SQLiteDatabase database = dBHelper.getWritableDatabase();
  	    String insertTable = "documents";
  	    Document d;
  	    
  	    
  	    database.execSQL("DELETE FROM documents;");
  	    for (int i=0;i<getDocuments().size();i++)
  	    	{
  	    	d=getDocuments().get(i);
  	    	ContentValues values = new ContentValues();
  		    values.put(columnFilePath,d.getPath());
  		    values.put(columnCodepage,d.getCodepage());
  		    values.put(columnLineBreak,d.lineBreak);
  		    
  		    values.put(columnCurrentLine,d.currentLine);
  		    values.put(columnCursorPos,d.cursorPos);
  		    values.put(columnTopScroll,d.topScroll);
  		    values.put(columnLeftScroll,d.leftScroll);
  		    
  		    values.put(columnIsNew,d.isNew());
  		    values.put(columnIsSaved,d.isSaved());
  		    // Text defaults to empty. It is stored only for documents that are unsaved or not new,
  		    // and only under 4,000,000 characters, so a saved new document keeps no text in the
  		    // table.
  		    values.put(columnText,"");
  		    Log.v("anWriter","store document:"+d.getPath()+" "+d.currentLine+" "+d.cursorPos);
  		    if (!d.isSaved() || !d.isNew())
  		    	{
  		    	String s=d.getText();
  		    	
  		    	if (s.length()<4000000)
  		    		{
  		    		values.put(columnText,s);
  		    		}
  		    	}
  		    database.insert(insertTable, null, values);
  	    	}
  	  database.close();
  		}
  	
  	catch (Exception ex)
  		{
  		ConsoleLogger.getInstance().log("ERROR WHILE WRITING FILES TO BASE"+ex.getClass()+ex.getMessage());
  		}
  	}
	
	/**
	 * Builds one Document per table row, in row order; any exception discards the rows read so far
	 * and returns an empty list. It calls readFile, so directories must already exist, which the
	 * constructor ensures before calling it.
	 */
	List<Document> loadDocuments(Context ctx)
  	{
		ArrayList<Document> docs= new ArrayList<Document>();
		Document d;
		
  	try
  	{
  			  
		DocumentDbHelper dBHelper = 
	  	        new DocumentDbHelper(ctx);
	          
	  	    SQLiteDatabase database;
	  	    database = dBHelper.getReadableDatabase();
	  	    
	  	  Cursor c = database.rawQuery("SELECT * FROM documents", null);
	  	  
		  if (c.moveToFirst()) 
			  {
			  // loop through data
	          while (!c.isAfterLast()) 
	          	{
	        	  int iFilePath=c.getColumnIndex(columnFilePath);
	        	  int iCodepage=c.getColumnIndex(columnCodepage);
	        	  int iCurrentLine=c.getColumnIndex(columnCurrentLine);
	        	  int iCursorPos=c.getColumnIndex(columnCursorPos);
	        	  int iTopScroll=c.getColumnIndex(columnTopScroll);
	        	  int iLeftScroll=c.getColumnIndex(columnLeftScroll);
	        	  int iIsSaved=c.getColumnIndex(columnIsSaved);
	        	  int iText=c.getColumnIndex(columnText);
	        	  int iLineBreak=c.getColumnIndex(columnLineBreak);
	           			  
	        	  int iNew=c.getColumnIndex(columnIsNew);
	        	  
	        	  boolean bIsSaved;
	        	  boolean bIsNew;
	        	  
	        	  bIsSaved=(c.getInt(iIsSaved)==0)?false:true;
	        	  bIsNew=(c.getInt(iNew)==0?false:true);
	        	  
	        	  String text=c.getString(iText);
	        	  
	        	  d = new Document(c.getString(iFilePath), c.getString(iCodepage),c.getString(iText),bIsNew,ctx);
	        	  
	        	  File f;
	        	  f = new File(c.getString(iFilePath));
	        	  
	        	  // readFile runs when the row was saved, or when the file exists, is non-empty
	        	  // and the stored text is non-empty; the stored flags and positions are applied
	        	  // after it.
	        	  if (bIsSaved || (f.exists() && f.length()!=0 && !text.isEmpty()))
	        	  	{
	        		  readFile(d);
	        	  	}
	        	  
	              d.setSaved(bIsSaved);
	              d.currentLine=c.getInt(iCurrentLine);
	              d.cursorPos=c.getInt(iCursorPos);
	              d.leftScroll=c.getInt(iLeftScroll);
	              d.topScroll=c.getInt(iTopScroll);
	              // Applied after readFile, so the stored line break replaces the one readFile
	              // detected.
	              d.lineBreak=c.getString(iLineBreak);
	              
	              docs.add(d);
	              c.moveToNext();
	              
	              Log.v("anWriter","load document:"+d.getPath()+" "+d.currentLine+" "+d.cursorPos);
	          }
			}
		 c.close();
		 database.close();
	  	}
	catch (Exception ex)
		{
		ConsoleLogger.getInstance().log("ERROR WHILE READING FILES FROM BASE"+ex.getClass()+ex.getMessage());
		return new ArrayList<Document>();
		}
		return docs;
  	}
	
	public String getLastError()
	 {
	 return lastError;
	 }

	public String[][] getSyntaxExtensions()
		{
		return syntaxExtensions;
		}
	
	/**
	 * Flattens syntaxExtensions in syntax order; an extension listed under two syntaxes appears
	 * twice.
	 */
	public String[] getAllExtensions()
		{
		ArrayList<String> extensions=new ArrayList<String>();
		
		for (int i=0;i<syntaxExtensions.length;i++)
			{
			for (int j=0;j<syntaxExtensions[i].length;j++)
				{
				extensions.add(syntaxExtensions[i][j]);
				}
			}
		
		return extensions.toArray(new String[extensions.size()]);
		}
	
	
	public int getFontSize()
		{
		return defaultFontSize;
		}
	
	public String getCurrentDir()
		{
		return currentDir;
		}
	
	public String getCurrentPath()
		{
		return currentPath;
		}
	
	public String getLineBreak() // current linebreak for saving and inserting new
		{
		return lineBreak;
		}

	/**
	 * In-memory text always uses "\n", since readFile and readStream join lines with it; the
	 * file's own break is applied only by writeFile.
	 */
	public String getNewLine() // NewLine for inserting
		{
		return "\n";
		}

	
	
	public String[] getEscapedLineBreaks()
		{
		return escapedLineBreaks;
		}
	
	public String[] getLineBreaks()
		{
		return lineBreaks;
		}
	
	public Map<Integer,Integer>[] getColorMaps()
		{
		return colorMaps;
		}
	  
	public int[] getSyntaxResources()
		{
		return SYNTAX_RESOURCES;
		}

	public HashMap<String,Integer> getTokenTypes()
		{
		return tokenTypes;
		}
	
	/**
	 * Order matters here. The instance registers with EditorActivity first, because the catch
	 * blocks below reach it again through EditorActivity.getDocumentManager(). onPreInit runs
	 * before colors and preferences are loaded, and onInit runs after defaultDir is resolved but
	 * before directories is built. ctx must be an EditorActivity, because restored documents are
	 * parsed with its editView.
	 */
	public DocumentSettings(SharedPreferences prefs,Context ctx)
  	{
  	this.ctx=ctx;
  	EditorActivity.setDocumentManager(this);
  	onPreInit();

  	// Color slots 0–10; some share a color: slots 1 and 9 are both COLOR_TEAL_DARK, and slots 2
  	// and 10 are both COLOR_RED_ACCENT.
  	defaultColors[0]=COLOR_AZURE_DARK;
  	defaultColors[1]=COLOR_TEAL_DARK;
  	defaultColors[2]=COLOR_RED_ACCENT;
  	
  	defaultColors[4]=COLOR_PURPLE_DARK;
  	defaultColors[7]=COLOR_RUST_DARK;
  	defaultColors[3]=COLOR_SLATE;
  	defaultColors[8]=COLOR_ORANGE_DARK;
  	defaultColors[6]=COLOR_BLUE_DARK;
  	
  	defaultColors[5]=COLOR_PINK_DARK;
  	
  	defaultColors[9]=COLOR_TEAL_DARK;
  	defaultColors[10]=COLOR_RED_ACCENT;
	
  	// Each token name picks one slot above; for example "cssRuleSelector" maps to 9, which is
  	// COLOR_TEAL_DARK by default.
  	tokenTypes.put("tag", 0);
  	tokenTypes.put("symbol", 2);
  	tokenTypes.put("endTag", 0);
  	tokenTypes.put("attribute", 1);
  	tokenTypes.put("styleTag", 0);
  	tokenTypes.put("cssRule", 8);
  	tokenTypes.put("cssAttribute", 10);
  	tokenTypes.put("cssSemicolon", 8);
  	tokenTypes.put("scriptTag", 0);
  	tokenTypes.put("jVariable", 4);
  	tokenTypes.put("jKeyword", 5);
  	tokenTypes.put("jFunction", 6);
  	tokenTypes.put("jOVariable", 4);
  	tokenTypes.put("jOFunction", 6);
  	tokenTypes.put("jString", 7);
  	tokenTypes.put("jOperation", 0);
  	tokenTypes.put("jComment", 3);
  	tokenTypes.put("jCommentSingle", 3);
  	
  	tokenTypes.put("jCurveBrackets", 8); // {}
  	tokenTypes.put("jRoundBrackets", 8);
  	tokenTypes.put("jSquareBrackets", 8);
  	
  	tokenTypes.put("jString2", 7);
  	tokenTypes.put("jString4", 7);
  	tokenTypes.put("jTerminator", 0); // ;
  	tokenTypes.put("jAssign", 0); // =
  	tokenTypes.put("jObject", 7);
  	
  	tokenTypes.put("jQuery", 2);
  	tokenTypes.put("jQEnd", 2);
  	tokenTypes.put("jQObject", 2);
  	tokenTypes.put("jQFunction", 2);
  	tokenTypes.put("jQString", 7);
  	tokenTypes.put("jQString2", 7);
  	tokenTypes.put("htmlComment", 3);
  	tokenTypes.put("jString3", 7);
  	tokenTypes.put("cssRuleSelector", 9);
  	tokenTypes.put("atRule", 8);
  	tokenTypes.put("atRule2", 8);
  	
  	tokenTypes.put("phpTag", 0);
  	tokenTypes.put("phpVariable", 4);
  	tokenTypes.put("phpKeyword", 5);
  	tokenTypes.put("phpString", 7);
  	tokenTypes.put("phpCommentSingle", 3);
  	tokenTypes.put("phpFunction", 6);
  	tokenTypes.put("phpComment", 3);
  	tokenTypes.put("phpCurveBrackets", 8); // {}
  	tokenTypes.put("phpRoundBrackets", 8);
  	tokenTypes.put("phpSquareBrackets", 8);
  	
  	tokenTypes.put("phpString2", 7);
  	tokenTypes.put("phpOperation", 0);
  	tokenTypes.put("phpConst", 5);
  	tokenTypes.put("phpObject", 8);
  	tokenTypes.put("phpOVariable", 5);
  	tokenTypes.put("phpOFunction", 5);
  	
  	tokenTypes.put("sqlVariable", 4);
  	tokenTypes.put("sqlKeyword", 5);
  	tokenTypes.put("sqlKeyword2", 5);
  	tokenTypes.put("sqlFunction", 6);
  	tokenTypes.put("sqlString", 7);
  	tokenTypes.put("sqlString2", 7);
  	tokenTypes.put("sqlOperation", 0);
  	tokenTypes.put("sqlComment", 3);
  	tokenTypes.put("sqlCommentSingle", 3);
  	tokenTypes.put("sqlRoundBrackets", 8); // ()
  	tokenTypes.put("sqlTerminator", 0); // ;
  	
  	tokenTypes.put("latexComment", 3);
  	tokenTypes.put("latexCommentSingle", 3);
  	tokenTypes.put("latexSymbol", 8);
  	tokenTypes.put("latexCommand", 0);
  	
  	tokenTypes.put("cVariable", 4);
  	tokenTypes.put("cPreproc", 5);
  	tokenTypes.put("cKeyword", 5);
  	tokenTypes.put("cFunction", 6);
  	tokenTypes.put("cOVariable", 4);
  	tokenTypes.put("cOFunction", 6);
  	tokenTypes.put("cString", 7);
  	tokenTypes.put("cOperation", 0);
  	tokenTypes.put("cObject", 0);
  	tokenTypes.put("cComment", 3);
  	tokenTypes.put("cCommentSingle", 3);
  	tokenTypes.put("cCurveBrackets", 8);
  	tokenTypes.put("cRoundBrackets", 8);
  	tokenTypes.put("cSquareBrackets", 8);
  	tokenTypes.put("cString2", 7);
  	tokenTypes.put("cTerminator", 0);
  	
  	tokenTypes.put("pyVariable", 4);
  	tokenTypes.put("pyKeyword", 5);
  	tokenTypes.put("pyFunction", 6);
  	tokenTypes.put("pyOVariable", 4);
  	tokenTypes.put("pyOFunction", 6);
  	tokenTypes.put("pyString", 7);
  	tokenTypes.put("pyOperation", 0);
  	tokenTypes.put("pyString4", 7);
  	tokenTypes.put("pyCommentSingle", 3);
  	
  	tokenTypes.put("pyCurveBrackets", 8);
  	tokenTypes.put("pyRoundBrackets", 8);
  	tokenTypes.put("pySquareBrackets", 8);
  	tokenTypes.put("pyString2", 7);
  	tokenTypes.put("pyTerminator", 0);
  	tokenTypes.put("pyString3", 0);
  	tokenTypes.put("pyObject", 7);

    
  	// Every syntax starts with its own copy of the 11 default slot colors.
  	tokenColorTable = new int[SYNTAX_RESOURCES.length][defaultColors.length];
  	for (int i = 0; i < tokenColorTable.length; i++)
  			{
  			for (int j = 0; j < tokenColorTable[i].length; j++)
  				{
  				tokenColorTable[i][j] = defaultColors[j];
  				}
  			}
  	
	colorMaps = new TreeMap[SYNTAX_RESOURCES.length];
  	for (int itype=0;itype<SYNTAX_RESOURCES.length;itype++)
		{
		colorMaps[itype]=new TreeMap<Integer,Integer>();
		InputStream inputstream;
		// Each resource is UTF-8 JSON holding an "extensions" string array and a "colors" array of
		// objects with "num" and "value".
		inputstream = ctx.getResources().openRawResource(SYNTAX_RESOURCES[itype]);
		BufferedReader bi;
		int ch;
		StringBuilder sb=new StringBuilder();
		
		try
			{
			bi = new BufferedReader(new InputStreamReader(inputstream,"UTF-8"));
			while ((ch=bi.read())!=-1)
				{
				sb.append((char)ch);
				}
			inputstream.close();
			}
		catch (java.io.IOException e1) {}
		
		// A read error keeps whatever text was read. A JSON error abandons the rest of that syntax
		// but keeps the entries already applied.
		try
			{
    		JSONObject syntaxJson=new JSONObject(sb.toString());
    		JSONArray extensionArray=syntaxJson.getJSONArray(KEY_EXTENSIONS);
    		syntaxExtensions[itype]=new String[extensionArray.length()];
    		
    		for (int i=0;i<extensionArray.length();i++)
    			{
    			syntaxExtensions[itype][i]=extensionArray.getString(i);
    			}
    		
    		
    		JSONArray colorArray=syntaxJson.getJSONArray("colors");
    		
    		JSONObject colorEntry;
    		int color;
    		
    		for (int i=0;i<colorArray.length();i++)
    			{
    			
    			colorEntry=colorArray.getJSONObject(i);
    			// value is a hex color string
    			color=(int)Long.parseLong(colorEntry.getString("value"),16);
    			// num is a slot index and overrides that slot for this syntax only.
    			tokenColorTable[itype][colorEntry.getInt("num")]=color;
    			colorMaps[itype].put(colorEntry.getInt("num"),color);
    			}
			}
		catch (JSONException e)	{}
    	}

  	// No KEY_IS_FIRST and no KEY_FONT_SIZE means a first run; KEY_FONT_SIZE without KEY_IS_FIRST
  	// marks legacy settings. When KEY_IS_FIRST exists, a stored value below 53 also counts as
  	// legacy.
  	if (!prefs.contains(KEY_IS_FIRST)) 
		{
		if (!prefs.contains(KEY_FONT_SIZE))
			{
			isFirstRun=true;
			}
		else
			{
			isFirstRun=false;
	    	legacyVersion=true;
			}
  		}
  	else
  		{
  		isFirstRun=false;
    	if (prefs.getInt(KEY_IS_FIRST,0)>=53) legacyVersion=false; else legacyVersion=true;
  		
  		}
  	
  	// A stored choice wins. monoFallback is cleared only when nothing is stored, and monoSupport
  	// is then derived from the country.
  	if (prefs.contains(KEY_MONO_SUPPORT))
  		{
  		monoSupport=false;
  		if (prefs.getBoolean(KEY_MONO_SUPPORT,false))
  			{
  			monoSupport=true;
  			}
  		else
  			{
  			monoSupport=false;
  			}
  		}
  	else
  		{
  		monoFallback=false;
  		// if the SIM or system country is one of the listed countries,
  		// enable non-monospace support
  		
  		try 
  			{
  			// Any failure in this block, including a missing telephony service, is caught and
  			// leaves monoSupport false.
  			String[] monoCountries;
  			monoCountries= new String[]{"ae","af","am","bd","bh",
  					"bn","bt","cn","dj","dz",
  					"eg","er","et","fj","ge",
  					"gr","hk","il","in","iq",
  					"ir","jo","jp","kh","kr",
  					"kw","la","lb","lk","ly",
  					"ma","mm","mr","my","np",
  					"om","pk","qa","sa","sd",
  					"sg","so","sy","td","th",
  					"tn","tw","ye"};
  			
			Log.v("anWriter locale","LOCALE is:"+Locale.getDefault().getCountry()+" "+Locale.getDefault().getLanguage());
			
  			TelephonyManager telmgr;
  			telmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
  			
  			Log.v("anWriter locale","telmgr is:"+telmgr);
  			if (telmgr!=null)
  				{
  				// The SIM country is lowercased but the system country is not, so the comparison
  				// below ignores case.
  				String loc=telmgr.getSimCountryIso();
  				
  				Log.v("anWriter locale:","LOCALE is:"+loc);
  				
  				if (loc==null || loc.equals(""))
  					{
  					// falling back to the default locale
  					loc=Locale.getDefault().getCountry();
  					
  					Log.v("anWriter locale:","Phone loclae is empty, set from system:"+loc);
  					
  					}
  				else
  					{
  					loc=loc.toLowerCase();
  					}
  				
				for (int i=0;i<monoCountries.length;i++)
					{
					if (monoCountries[i].equalsIgnoreCase(loc))
						{
						Log.v("anWriter locale:","LOCALE is:"+loc+" turning non-monospace support true");
						monoSupport=true;
						}
					}
  				
	  			}
  			else
  				{
				Log.v("anWriter locale:","Tel manager is null");
  				}
			}
  		catch (Throwable e)
			{
  			}
  		
  		if (Locale.getDefault().getCountry().equalsIgnoreCase("by"))
	  		{
	  		}
  		}
  	
  	// Each boolean setting below is read only when its key exists; otherwise the field keeps its
  	// initial value.
  	if (prefs.contains(KEY_DUMMY_KEYBOARD))
		{
		dummyKeyboard=true;
		if (prefs.getBoolean(KEY_DUMMY_KEYBOARD, true))
			{
			dummyKeyboard=true;
			}
		else
			{
			dummyKeyboard=false;
			}
		// settings from an older version always use the dummy keyboard
		if (legacyVersion) dummyKeyboard=true;
		}
	
  	if (prefs.contains(KEY_LIGHT_THEME))
		{
		lightTheme=false;
		if (prefs.getBoolean(KEY_LIGHT_THEME, false))
			{
			lightTheme=true;
			}
		else
			{
			lightTheme=false;
			}
		
		}

  	if (prefs.contains(KEY_SHOW_SWITCH))
		{
		showSwitch=true;
		if (prefs.getBoolean(KEY_SHOW_SWITCH, true)) showSwitch=true; else showSwitch=false;
		}
  	if (prefs.contains(KEY_SHOW_PREVIEW))
		{
		showPreview=true;
		if (prefs.getBoolean(KEY_SHOW_PREVIEW, true)) showPreview=true; else showPreview=false;
		}
  	if (prefs.contains(KEY_LINE_WRAP))
		{
		lineWrap=false;
		if (prefs.getBoolean(KEY_LINE_WRAP, false)) lineWrap=true;
		}
  	
	if (prefs.contains(KEY_SPELL_CHECK))
		{
		spellCheck=false;
		if (prefs.getBoolean(KEY_SPELL_CHECK , false)) spellCheck=true;
		}

  	
	if (prefs.contains(KEY_TOOLS_BAR))
		{
		toolsBar=false;
		if (prefs.getBoolean(KEY_TOOLS_BAR , false)) toolsBar=true;
		}
  	
	if (prefs.contains(KEY_LINE_NUMS))
		{
		showLineNumbers=true;
		if (prefs.getBoolean(KEY_LINE_NUMS ,true)==true) showLineNumbers=true; else showLineNumbers=false;
		}
  	
	try
  	{
  	
    // Sections are separated by "!", one per syntax index; each holds "?"-separated "slot:color"
    // pairs of decimal ints. "3:255!" sets slot 3 of syntax 0 to 255 in colorMaps only. Sections
    // beyond colorMaps.length are ignored, and a malformed pair stops parsing with a Toast,
    // keeping pairs already applied.
    if (prefs.contains(KEY_COLORS))
		{
		String s=prefs.getString(KEY_COLORS, "");
		String[] sections=s.split("!",-1);
		
  	for (int i=0;i<sections.length;i++)
  		{
  		if (i>=colorMaps.length) break;
  		String pairs[]=sections[i].split("\\?");
  		for (int j=0;j<pairs.length;j++)
			{
			if (pairs[j].length()>0)
				{
				String pair[]=pairs[j].split(":");
				colorMaps[i].put(Integer.parseInt(pair[0]),Integer.parseInt(pair[1]));
				
				}
			}
  		}
		}
  	}
  	catch (Exception ex)
  		{
  		Toast.makeText(ctx,"Error loading colors:"+ex.getClass().getName(),Toast.LENGTH_LONG).show();
  		}
    // If the canonical path cannot be resolved, defaultDir keeps "/mnt/sdcard/".
    File sdCard = Environment.getExternalStorageDirectory();
    
    try
  		{
  		defaultDir=sdCard.getCanonicalPath();
  		}
  	catch (java.io.IOException e)
  		{
  		}
  	
  	// onInit sees the resolved defaultDir, and any extraDirectories it adds still reach
  	// directories.
  	onInit();
  	
  	documents=new ArrayList<Document>();
  	currentDir=currentPath=defaultDir;
  	
  	directories=new ArrayList<String>();
  	directories.add(defaultDir);
  	
  	directories.addAll(extraDirectories);
  	
  	// Remembered folders are appended after defaultDir and the extra ones, skipping duplicates and
  	// paths that are no longer directories.
  	if (prefs.contains(KEY_PATHS))
  		{
  		String[] sList=prefs.getString(KEY_PATHS,"").split("\\?");
  		File f;
  		for (int i=0;i<sList.length;i++)
  			{
  			if (!directories.contains(sList[i]))
  				{
  				f=new File(sList[i]);
  				if (f.isDirectory() && f.exists()) directories.add(sList[i]);
  				}
  			}
  		}
  	
  	// Documents are separated by "??" and fields by "?": path, codepage, current line, cursor, top
  	// scroll, left scroll, e.g. "/sdcard/a.txt?UTF-8?3?40?0?0".
  	if (prefs.contains(KEY_PATH_LIST)) // we have opened files paths
  		{
  		String[] sList=prefs.getString(KEY_PATH_LIST,"").split("\\?\\?");
  		
  		String[] fields;
  		int currentLine,leftScroll,topScroll,cursorPos;
  		
  		String filePath, codePage;
  		Document d;
  		StringBuilder text;
  		
  		
  		// One malformed entry ends the loop, but documents added before it are kept.
  		try
  			{
  		for (int i=0;i<sList.length;i++) // open files stored in the preferences
  			{
  			fields=sList[i].split("\\?");
  			filePath=fields[0];
  			codePage=fields[1];
  			
  			currentLine=Integer.parseInt(fields[2]);
  			cursorPos=Integer.parseInt(fields[3]);
  			topScroll=Integer.parseInt(fields[4]);
  			leftScroll=Integer.parseInt(fields[5]);
  			  			
  			File ff = new File(filePath);
  			
  			// Files that are gone, or that readFile cannot read, are dropped without notice.
  			if (ff.isFile() && ff.exists()) // this will not add non-existing files
  				{
  				d=new Document(filePath, codePage, "", ctx);
				text=readFile(d);
				if (text==null)
					{
					}
				else
					{
					d.setText(text.toString());
					d.currentLine=currentLine;
					d.cursorPos=cursorPos;
					d.leftScroll=leftScroll;
					d.topScroll=topScroll;
					
					// Restored documents count as saved, since their text was just read from disk.
					d.setSaved(true);
					documents.add(d);
					// A ctx that is not an EditorActivity throws ClassCastException here, which
					// lands in the catch.
					d.parser.parseText(d.getText(),((EditorActivity)ctx).editView);
  					}
  				}
  			}
  			}
  		catch (Exception ex)
  			{
  			if (EditorActivity.getDocumentManager().debugEnabled)
  				{
  				ErrorLogger.getInstance().log("Error, while reading documents:"+ex.getMessage());
  				}
  			}
  		
  		if (documents==null || documents.size()==0)
	  		{
	  		createNewDocument();
	  		}
  		
  		}
  	else
  		{
  		// documents are stored in sqlite
  		
  		try
  			{
  			Document d;
  			
  			// loadDocuments returns an ArrayList on both of its paths, so the cast holds.
  			if ((documents=(ArrayList<Document>) loadDocuments(ctx)).isEmpty())
  				{
  				createNewDocument();
  				}
  			else
  				{
  				for (int i=0;i<documents.size();i++)
  				{
  				d=documents.get(i);
  				d.parser.parseText(d.getText(),((EditorActivity)ctx).editView);
  				}
  				}
  			}
  		catch (Exception ex)
  			{
  			if (EditorActivity.getDocumentManager().debugEnabled)
  				{
  				ErrorLogger.getInstance().log("Error, while reading documents:"+ex.getMessage());
  				}
  			// On failure the partly parsed list is dropped, and an untitled document is created
  			// below.
  			documents= new ArrayList<Document>();
  			}
  		
  		
  		if (documents==null || documents.size()==0)
  			{
  			createNewDocument();
  			}
  		}
  	
  	// Only an index past the end is clamped: a stored 4 with 2 documents becomes 1.
  	if (prefs.contains(KEY_CURRENT_NUM))
  		{
  		currentIndex=prefs.getInt(KEY_CURRENT_NUM, 0);
  		if (currentIndex>=documents.size() && documents.size()>0)
  			{
  			currentIndex=documents.size()-1;
  			}
  		}
    
  	SortedMap<String, Charset> cs = Charset.availableCharsets();
  	
  	// The default codepage is accepted only if the platform offers a charset by that name;
  	// otherwise charset keeps its earlier value.
  	if (prefs.contains(KEY_DEFAULT_CP))
		{
		String s=prefs.getString(KEY_DEFAULT_CP, "");
		
		boolean bFail=false;
		if (cs.containsKey(s))
			{
			}
		else
			{
			bFail=true;
			}
		
		if (!bFail) charset=s;
		}
  	
  	
  	if (prefs.contains(KEY_CHARSETS))
		{
		String charsetList=prefs.getString(KEY_CHARSETS, "");
		
		if (charsetList!=null && !charsetList.equals(""))
			{
			// Names are ";"-separated, e.g. "UTF-8;ISO-8859-1".
			String[] ss=charsetList.split(";");
			
			boolean allCharsetsKnown=true;
			
			for (int i=0;i<ss.length;i++)
				{
				if (!cs.containsKey(ss[i])) allCharsetsKnown=false;
				}
			
			// This runs after the KEY_DEFAULT_CP check, so the first name in charsetNames replaces
			// the charset chosen there. A list with an unknown name is not taken.
			if (allCharsetsKnown) {charsetNames=ss; setCharset(charsetNames[0]);}
			}
		}
	
	if (prefs.contains(KEY_FONT_SIZE))
		{
		defaultFontSize=prefs.getInt(KEY_FONT_SIZE, 13);
		}

	if (prefs.contains(KEY_LINE_BREAK))
		{
		// Index 0 gives "\n" and 1 gives "\r\n", as in lineBreaks.
		lineBreak=lineBreaks[prefs.getInt(KEY_LINE_BREAK, 0)];
		}
	
  	if (prefs.contains(KEY_RATED))
  		{
  		isRated=prefs.getBoolean(KEY_RATED,false);
  		}
	
  	if (prefs.contains(KEY_FTP_DATA))
  		{
  		// The entry holds five fields in order: host, user, password, port and root path. Limit -1
  		// keeps empty fields so the count stays 5, and any other count leaves the FTP settings
  		// untouched.
  		String[] s=prefs.getString(KEY_FTP_DATA,"").split("\\*\\?\\?\\?\\*",-1);
  		
  		if (s.length==5)
	  		{
  			FtpBrowserActivity.host=s[0];
	  		FtpBrowserActivity.user=s[1];
	  		FtpBrowserActivity.password=s[2];
	  		FtpBrowserActivity.rootPath=s[4];
	  		FtpBrowserActivity.currentPath=FtpBrowserActivity.rootPath;
	  		FtpBrowserActivity.storeCredentials=true;
			try
				{
				// A non-numeric port falls back to FTP.DEFAULT_PORT.
				FtpBrowserActivity.port=Integer.parseInt(s[3]);
				}
			catch (NumberFormatException e)
				{
				FtpBrowserActivity.port=FTP.DEFAULT_PORT;
				}
  			}
  			
  		}
	
  	}
	
	
	/**
	 * Empty hook the constructor calls after defaultDir is resolved and before directories is
	 * built.
	 */
	protected void onInit()
		{
		}
		
	/**
	 * Empty hook the constructor calls right after registering with EditorActivity, before any
	 * defaults are set.
	 */
	protected void onPreInit()
		{
		}

	
	public void onPause()
		{
		
		
		}
	
	public void onResume()
		{
		
		
		}
	
	public void onStart()
		{
	
	
		}

	
	/**
	 * No range check; getCurrentDocument clamps a too-high value when it reads it.
	 */
	public void setCurrentIndex(int index)
		{
		currentIndex=index;
		}

	/**
	 * The name is not checked. An unknown name makes writeFile fail with an IOException and makes
	 * readFile return null for documents without their own codepage.
	 */
	public void setCharset(String charsetName)
		{
		charset=charsetName;
		}
	
	
	public void setFontSize(int fontSize)
		{
		defaultFontSize=fontSize;
		}
	
	public void setCurrentDocument(Document doc)
		{
		currentDocument=doc;
		}
	
	public void setCurrentPath(String path)
		{
		currentPath=path;
		}

	public void setLineBreak(String newLineBreak)
		{
		lineBreak=newLineBreak;
		}

	
	public void setCharsetNames(String[] names)
		{
		charsetNames=names;
		}


	}

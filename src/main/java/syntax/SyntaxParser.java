/*
 * Loads a JSON syntax definition picked by file extension and builds regex match rules, name
 * lists, string lists, insertion templates and completion tables from it. It then tokenizes
 * document text on a background AsyncTask. parseText and parseLines cancel any running task and
 * start a new one. doInBackground walks the text with the root rules, recursing into child rules,
 * and records each match as a Candidate whose distance is counted from the previous token's start.
 * onPostExecute swaps the results into tokens and, if this parser belongs to the current document,
 * paints them as blocks; findTokenAt and findOpenToken read that same list afterwards.
 */
package syntax;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;
import com.seldaria.anwriter.editview.EditRecord;
import com.seldaria.anwriter.editview.InsertTemplate;
import com.seldaria.anwriter.editview.SyntaxEditText;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.editor.ConsoleLogger;
import app.editor.ErrorLogger;

public class SyntaxParser {
	/**
	 * Static, so shared by every parser instance; raised when a background parse starts scanning
	 * and lowered when it finishes or is cancelled.
	 */
	private static int activeParses = 0;

	/**
	 * Keyed by the entry's "id" field; each NameList's values refers to the matching set in
	 * nameValues.
	 */
	private HashMap<String, NameList> nameLists = new HashMap<String, NameList>();
	private HashMap<String, TreeSet<String>> nameValues = new HashMap<String, TreeSet<String>>();  

	/**
	 * Most recently started task; it is cancelled before a replacement is launched.
	 */
	private ParseTask parseTask;
	/**
	 * version starts at the definition's default and is replaced only when detectVersion finds a
	 * matching checker.
	 */
	private int defaultVersion = 0, version = 0;
	/**
	 * lastStart is the start offset of the last token added, so the next token's distance can be
	 * made relative to it; lastEnd is where the last begin or end match stopped.
	 */
	private int lastStart = 0, lastEnd = 0;
	
	/**
	 * Row of the extension table that matched the file name; also selects the colour table in
	 * applyHighlighting.
	 */
	public int syntaxIndex = 0;
	int resultIndex;

	/**
	 * Current nesting of parseChildren calls; maxRecursionDepth keeps the deepest value seen, and
	 * only logging reads it.
	 */
	int recursionDepth = 0;
	int maxRecursionDepth = 0;
	/**
	 * Held for the whole of doInBackground, so two tasks never reset and drive the shared rule
	 * matchers at the same time.
	 */
	private ReentrantLock parseLock = new ReentrantLock();

	// all syntax rules of the loaded definition
	public ArrayList<MatchRule> elements = new ArrayList<>();

	// tokens is parsed ones, then if you match, just iterate and seek through it
	// to find the match you want
	private ArrayList<Candidate> tokens = new ArrayList<>();

	/**
	 * One Rule per autoCompletions entry, each holding MatchNode items that findCompletion
	 * searches by label.
	 */
	private ArrayList<Rule> autoCompletions = new ArrayList<Rule>();
	private ArrayList<Completion> forceCompletions = new ArrayList<Completion>();
	/**
	 * Named string arrays; a completion child or inner entry written as "%name" expands to every
	 * string of that list.
	 */
	private HashMap<String, String[]> stringLists = new HashMap<String, String[]>();

	/**
	 * Tried in definition order; the first match sets the version.
	 */
	private ArrayList<VersionChecker> versionCheckers = new ArrayList<VersionChecker>();

	/**
	 * Rules tried at top level; the match from index 0 bounds how far the others may search.
	 */
	private MatchRule rootFinders[];
	public ArrayList<InsertTemplate> insertions = new ArrayList<InsertTemplate>();
	public ArrayList<InsertTemplate> menuInsertions = new ArrayList<InsertTemplate>();

	/**
	 * Uses the first extension row holding an entry that fileName ends with, falling back to
	 * syntax_text and index 0. If the JSON fails to parse at any point, rules and rootFinders
	 * become empty, so parses yield no tokens, while lists read before the failure stay filled.
	 */
	public SyntaxParser(Context context, String fileName) {
		int id = R.raw.syntax_text;
		String [][] extlist = EditorActivity.getDocumentManager().getSyntaxExtensions();

		// find syntax definition file for file extension
		findDefinition: for (int j = 0; j < extlist.length; j++) {
			for (int i = 0; i < extlist[j].length; i++) {

				// For example, a name ending with an extension listed in row 2 selects resource 2
				// and sets syntaxIndex to 2.
				if (fileName.endsWith(extlist[j][i])) {
					id = EditorActivity.getDocumentManager().getSyntaxResources()[j];
					syntaxIndex = j;
					break findDefinition;
				}

			}
		}

		// read syntax definition file

		InputStream inputStream = context.getResources().openRawResource(id);
		StringBuilder text = new StringBuilder();

		// A read error is swallowed, leaving text partial or empty; that then fails in the JSON
		// step below and ends in the empty-rule fallback.
		try {

			@SuppressWarnings("resource")
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			int b;

			while ((b = reader.read()) != -1) {
				text.append((char) b);
			}

			inputStream.close();

		} catch (Exception e) {
}		
		
		MatchRule[] rules = null;
		try {
			JSONObject rootElem = new JSONObject(text.toString());

			////////////////////////////////////////////////////////////////////////////////
			// exported version definition data
			JSONObject vinfo = rootElem.getJSONObject("versionInfo");
			defaultVersion = vinfo.getInt("defaultVersion");
			version = defaultVersion;

			// exported version definition data, version checker
			JSONArray vchecks = vinfo.getJSONArray("versionCheckers");
			// Each checker pairs a regex with the version it stands for.
			for (int i = 0; i < vchecks.length(); i++) {
				versionCheckers.add(new VersionChecker(vchecks.getJSONObject(i).getString("re"),
						vchecks.getJSONObject(i).getInt("version")));
			}

			////////////////////////////////////////////////////////////////////////////////
			// exported name lists
			JSONObject nlists = rootElem.getJSONObject("nameLists");
			Iterator<String> iter = nlists.keys();
			NameList nml;
			String listId;
			
			while (iter.hasNext())
			{
				JSONObject entry = nlists.getJSONObject(iter.next());

				// name list
				// {"id":"n2","level":"dim","name":"name","valueSrc":"name","prefix":""}
				listId = entry.getString("id");
				nml = new NameList();
				nml.level = entry.getString("level");
				nml.name = entry.getString("name");
				nml.valueSrc = entry.getString("valueSrc");
				nml.prefix = entry.getString("prefix");
				nameLists.put(listId, nml);
				
				TreeSet<String> val;
				
				// Two entries with the same id share one value set, and the later NameList
				// replaces the earlier one in nameLists.
				if (!nameValues.containsKey(listId)) {
					val = new TreeSet<String>(Collator.getInstance());
					nameValues.put(listId, val);
				} else {
					val = nameValues.get(listId);
				}
				nml.values = val;
			}

			////////////////////////////////////////////////////////////////////////////////
			// exported string lists
			JSONObject sllists = rootElem.getJSONObject("stringLists");
			iter = sllists.keys();
			String sll[];
			while (iter.hasNext())
			{
				String listname = iter.next();
				JSONArray entry = sllists.getJSONArray(listname);
		        int len = entry.length();
		        
		        // Each list is copied into a plain array in JSON order.
		        sll = new String[len];
		        for (int i=0;i<len;i++)
		        	sll[i] = entry.getString(i);
		        
				stringLists.put(listname, sll);
			}
			
			////////////////////////////////////////////////////////////////////////////////
			// exported insertion templates

			JSONArray inserts = rootElem.getJSONArray("insertions");
			// When the first open document's parser has no insertions, counter becomes 254, and
			// both the insertion loop and the auto-completion loop stop before reading any entry.
			int counter = 0;
			if (EditorActivity.getDocumentManager().getDocuments().size() > 0 && EditorActivity.getDocumentManager().getDocuments().get(0).parser.insertions.size() == 0)
				counter = 254;
			
			readInsertions: for (int i = 0; i < inserts.length(); i++) {
				if (counter == 254) break readInsertions;
				
				JSONObject entry = inserts.getJSONObject(i);
				InsertTemplate it = new InsertTemplate();
				it.label = entry.getString("label");
				it.begin = entry.getString("begin");
				it.end = entry.getString("end");
				it.auto = entry.getBoolean("auto");
				insertions.add(it);
			}
			
			// Menu insertions have no "auto" flag; they are read even when counter is 254.
			JSONArray menuinserts = rootElem.getJSONArray("menuinsertions");
			for (int i = 0; i < menuinserts.length(); i++) {
				JSONObject entry = menuinserts.getJSONObject(i);
				InsertTemplate it = new InsertTemplate();
				it.label = entry.getString("label");
				it.begin = entry.getString("begin");
				it.end = entry.getString("end");
				menuInsertions.add(it);
			}
			//////////////////////////////////////////////////////////////
			// exported syntax element parse rules
			JSONArray syntaxElementsJson = rootElem.getJSONArray("syntaxElements");

			// create match rules
			rules = new MatchRule[syntaxElementsJson.length()];
			// Rules are built in JSON order, so the indices used in "childs" and "rootFinders" are
			// positions in syntaxElements; the token type is looked up by the rule's name.
			for (int i = 0; i < syntaxElementsJson.length(); i++) {
				rules[i] = new MatchRule(((JSONObject) syntaxElementsJson.get(i)).getString("beginRE"),
						((JSONObject) syntaxElementsJson.get(i)).getString("endRE"),
						((JSONObject) syntaxElementsJson.get(i)).getString("name"),
						((JSONObject) syntaxElementsJson.get(i)).getString("pair"),
						((JSONObject) syntaxElementsJson.get(i)).getString("terminateSymbols"),
						EditorActivity.getDocumentManager().getTokenTypes().get(((JSONObject) syntaxElementsJson.get(i)).getString("name")),
						((JSONObject) syntaxElementsJson.get(i)).getBoolean("resetSearch"),
						(((JSONObject) syntaxElementsJson.get(i)).getBoolean("isBreakable")),
						(((JSONObject) syntaxElementsJson.get(i)).getBoolean("showRepeats"))
						);
			}

			// add child elements for each rule
			for (int i = 0; i < syntaxElementsJson.length(); i++) {
				// A second pass is needed because a child index may point at a later rule; for
				// example, rule 0 listing child 3 needs rules[3] to exist already.
				JSONArray child = ((JSONObject) syntaxElementsJson.get(i)).getJSONArray("childs");

				for (int j = 0; j < child.length(); j++) {
					rules[i].addChild(rules[child.getInt(j)]);
				}
			}

			///////////////////////////////////////////////////////////////
			// collect roots
			JSONArray roots = rootElem.getJSONArray("rootFinders");

			// Each entry is an index into rules, so root finders share objects and match state
			// with elements.
			rootFinders = new MatchRule[roots.length()];
			for (int i = 0; i < roots.length(); i++) {
				rootFinders[i] = rules[roots.getInt(i)];
			}

			//////////////////////////////////////////////////////////////
			// exported automatic completion list
			JSONArray completions = rootElem.getJSONArray("autoCompletions");
			readCompletions: for (int i = 0; i < completions.length(); i++) {
				if (counter == 254) break readCompletions;
				
				JSONObject obj = (JSONObject) completions.get(i);
				Rule l = new Rule(obj.getString("id"), obj.getString("level"), obj.getString("checkRE"), obj.getBoolean("showAll"));

				JSONArray items = obj.getJSONArray("items");
				
				// Both lists are cleared for each item and copied into arrays by toArray, so
				// reusing them does not leak entries between items.
				ArrayList<String> inners = new ArrayList<>();
				ArrayList<String> childs = new ArrayList<>();
				
				for (int j = 0; j < items.length(); j++) {
					inners.clear();
					childs.clear();
					
					JSONObject item = items.getJSONObject(j);
					MatchNode elem = new MatchNode();
					elem.label = item.getString("label");
					elem.insertText = item.getString("insText");
					elem.position = item.getInt("insPos");
					elem.version = item.getInt("version");
					elem.rule = l;
					elem.isLeaf = item.getBoolean("single");
					
					JSONArray c = item.getJSONArray("childs");
					for (int k = 0; k < c.length(); k++)
					{
						String v = c.getString(k);
						// A "%" entry adds every string of the named list and is skipped if no
						// such list exists. A plain entry is kept only if it starts with a
						// lowercase ASCII letter or '@': "div" is kept, while "Div" or "#x" is
						// dropped. An empty entry throws at charAt and ends in the fallback.
						if (v.charAt(0) == '%') {
							v = v.substring(1);
							if (stringLists.get(v) != null) childs.addAll( Arrays.asList(stringLists.get(v)) );
						}
						else {
							if (v.charAt(0) >= 'a' && v.charAt(0) <= 'z' || v.charAt(0) == '@') childs.add(c.getString(k));							
						}
					}
					elem.children = childs.toArray (new String[childs.size()]);

					c = item.getJSONArray("inners");
					for (int k = 0; k < c.length(); k++)
					{
						String v = c.getString(k);
						if (v.charAt(0) == '%') {
							v = v.substring(1);
							if (stringLists.get(v) != null) inners.addAll( Arrays.asList(stringLists.get(v)));
						}
						else {
							if (v.charAt(0) >= 'a' && v.charAt(0) <= 'z' || v.charAt(0) == '@')  inners.add(c.getString(k));
						}
					}
					elem.inners = inners.toArray (new String[inners.size()]);

					l.elements.add(elem);
				}

				autoCompletions.add(l);
			}

			JSONArray forceComp = rootElem.getJSONArray("forceCompletions");
			for (int i = 0; i < forceComp.length(); i++) {
				JSONObject fcomp = forceComp.getJSONObject(i);

				// Each forced completion keeps its trigger symbol, trigger regex and the exception
				// texts that findOpenToken tests.
				Completion comp = new Completion(fcomp.getString("triggerSymbol"), fcomp.getString("triggerRE"),
						fcomp.getString("source"),fcomp.getString("pair"),
						fcomp.getString("text"), fcomp.getString("level"),
						fcomp.getString("exceptionBegin"), fcomp.getString("exceptionEnd"));

				forceCompletions.add(comp);
			}
		} catch (Exception e) {
			// The loop below stays safe on failure, and rootFinders being empty makes every parse
			// return at once.
			rules = new MatchRule[0];
			rootFinders = new MatchRule[0];
			
			// With debugging on, the error, the full definition text and four stack frames are
			// logged, and the stack trace is appended to a file on external storage.
			if (EditorActivity.getDocumentManager().debugEnabled) {
				ErrorLogger.getInstance().log("Error reading json!" + e.getMessage() + "\n" + text + "\n" + e.getMessage());

				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				ErrorLogger.getInstance().log("caller1:" + stackTrace[1].getMethodName() + " " + stackTrace[1].getLineNumber());
				ErrorLogger.getInstance().log("caller2:" + stackTrace[2].getMethodName() + " " + stackTrace[2].getLineNumber());
				ErrorLogger.getInstance().log("caller3:" + stackTrace[3].getMethodName() + " " + stackTrace[3].getLineNumber());
				ErrorLogger.getInstance().log("caller4:" + stackTrace[4].getMethodName() + " " + stackTrace[4].getLineNumber());

				try {
					PrintWriter out = new PrintWriter(new FileWriter("/storage/emulated/0/errorFile.txt",true));
					e.printStackTrace(out);
					out.close();
				} catch (IOException ex) {

				}
			} else {
				Log.e("aWriter", "Error reading json!" + e.getMessage());
				ConsoleLogger.getInstance().log("Error reading json!" + e.getMessage());
			}
		}
		// This runs after the try on both the success and the failure paths, so elements is empty
		// when loading failed.
		for (int i = 0; i < rules.length; i++) {
			elements.add(rules[i]);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	public int detectVersion(String input) {
		// Only the first checker whose regex finds a match anywhere in input counts. If none
		// matches, version keeps its value and 0 is returned.
		for (int index = 0; index < versionCheckers.size(); index++) {

			if (versionCheckers.get(index).matches(input)) {
				version = versionCheckers.get(index).version;
				return version;
			}
		}
		return 0;
	}

	/**
	 * Linear search. Every Rule whose id equals rule is scanned, and the first element with an
	 * equal label is returned, or null if none exists.
	 */
	public MatchNode findCompletion(String label, String rule) {
		for (int index = 0; index < autoCompletions.size(); index++) {

			if (autoCompletions.get(index).id.equals(rule)) {
				for (int elementIndex = 0; elementIndex < autoCompletions.get(index).elements.size(); elementIndex++) {
					if (autoCompletions.get(index).elements.get(elementIndex).label.equals(label)) {
						return autoCompletions.get(index).elements.get(elementIndex);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<Rule> getAutoCompletions() {
		return autoCompletions;
	}

	/**
	 * onPostExecute replaces this list as a whole, so a caller holding the old reference keeps
	 * seeing the old tokens.
	 */
	public ArrayList<Candidate> getTokens() {
		return tokens;
	}

	/**
	 * Only entries whose trigger symbol ends with the same character as cur are tested. Their
	 * regex runs on the anchor text up to anchorCI followed by cur; for example, anchor "<div"
	 * with anchorCI 4 and cur ">" tests "<div>". A later matching entry replaces an earlier one,
	 * so the last match in definition order wins.
	 */
	public Completion findForceCompletion(String cur, String anchor, int anchorCI) {
		Completion fc = null;

		// match against the text before the anchor position plus the current input
		for (int index = 0; index < forceCompletions.size(); index++) {
			Completion item = forceCompletions.get(index);

			if (item.symbol.charAt(item.symbol.length() - 1) == cur.charAt(cur.length() - 1)) {

				item.matcher.reset(anchor.substring(0, anchorCI) + cur);

				if (item.matcher.find()) {
					fc = item;
				}
			}
		}
		return fc;
	}

	/**
	 * Scans from index ci down to 0; an out-of-range ci skips the loop and returns null. Scanned
	 * backwards, open a, open b, close b pushes b, pops it at open b, then returns open a as the
	 * first unclosed begin.
	 */
	public Candidate findOpenToken(int ci, String beginId, String endId, String exceptionBegin, String exceptionEnd) {
		// walk backwards with a simple stack check of end tokens

		List<String> stack = new ArrayList<String>();
		Candidate c;
		MatchNode mn;
		
		for (; ci < tokens.size() && ci >= 0; ci--) {
			c = tokens.get(ci);

			if (c.kind.name.equals(endId)) {
				stack.add(c.value);
			} else if (c.kind.name.equals(beginId)) {
				// Begin tokens that never got an end match carry no endText, so they are never
				// returned.
				if (c.beginText == null || c.endText == null) continue; 
				
				// last should work, as nested begins will be closed by their corresponding end
				if (stack.contains(c.value)) {
					stack.remove(stack.lastIndexOf(c.value));
				} else {
					// skip single tags like <br>
					mn = findCompletion(c.value,beginId);
					// A begin with no completion entry is treated as needing a close, and one
					// marked single (isLeaf) is skipped.
					if (mn == null || !mn.isLeaf) {
						// An empty exception string turns that test off. Otherwise the token is
						// rejected if its begin or end text contains the exception.
						if ( (exceptionBegin.equals("") || ! (c.beginText.contains(exceptionBegin)) ) 
								&& (exceptionEnd.equals("") ||  ! (c.endText.contains(exceptionEnd)) ) ) return c;
					}
				}			
			}
		}

		return null;
	}

	public TreeSet<String> getNameValues(String valId) {
		// An unknown id gets a fresh empty set, so callers need no null check; a known id returns
		// the live set that parsing refills.
		return(nameLists.get(valId) != null ? nameLists.get(valId).values : new TreeSet<String>());
	}

	public String getSyntaxValue(String id) {
		// Returns the pair string of the first rule with that name, or "" when no rule has it.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).name.equals(id)) return elements.get(i).pair;  
		}
		return "";
	}

	/**
	 * Sums distances to get each token's absolute start, dis, and sorts it by cursorPos. previous
	 * is the last token ending before the cursor. current is one whose begin text holds the
	 * cursor. parent is one whose body, between begin and end text, holds it. Results are written
	 * in document order, so a nested token listed after its enclosing one overwrites current or
	 * parent.
	 */
	public Cursor2 findTokenAt(int cursorPos) {

		Candidate c;
		char cc;
		String cf;
		Cursor2 cur = new Cursor2();
		int dis = 0;

		for (int i = 0, s = tokens.size(); i < s; i++) {

			c = tokens.get(i);
			cc = '\0';

			cf = c.kind.terminateSymbols; // terminate symbols of the rule
			if (c.beginText != null && !c.beginText.isEmpty()) {
				cc = c.beginText.charAt(c.beginText.length() - 1);
			}

			dis += c.distance;

			// token ends before the cursor
			if (dis + c.length < cursorPos) {
				cur.previous = c;
				cur.previousIndex = i;

				// we are inside the beginning, unless symbol trumps
			} else if (dis < cursorPos && dis + c.beginLength > cursorPos
					|| dis + c.beginLength == cursorPos && cf.indexOf(cc) == -1) {

				cur.current = c;

				// beginning is passed, and before end
			} else if (dis + c.beginLength < cursorPos && dis + c.length - c.endLength >= cursorPos 
					|| dis + c.beginLength == cursorPos && cf.indexOf(cc) != -1) { 
				cur.parent = c;
			} else

				// token starts at or after the cursor
				if (dis >= cursorPos) {
				cur.next = c;
				cur.nextIndex = i;
				return cur;
			}

		}

		return cur;
	}

	public String[] getStringList(String str) {
		// Returns null for an unknown list name.
		return stringLists.get(str);
	}

	/**
	 * Case-insensitive, with '.' matching line breaks. find() means the pattern may match anywhere
	 * in the text, not the whole text, and one matcher is reset for each call.
	 */
	private class VersionChecker {
		private String regex;
		public int version;
		private Pattern pattern;
		private Matcher matcher;

		public VersionChecker(String regex, int version) {
			this.regex = regex;
			this.version = version;
			this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
			this.matcher = pattern.matcher("");
		}

		public boolean matches(String text) {
			matcher.reset(text);
			if (matcher.find()) return true;
			return false;
		}
	}

	/**
	 * Expects args of the edit view, a start offset, and text as either a String or a String[]
	 * with an Integer[] of line numbers. With fewer than three args it copies name lists and
	 * returns without parsing.
	 */
	private class ParseTask extends AsyncTask<Object, Integer, Long> {

		protected SyntaxEditText view;
		protected ArrayList<Candidate> results = new ArrayList<>();

		@Override
		protected Long doInBackground(Object... args) {
			MatchResult found, newdata, endMatch;

			parseLock.lock();

			// reset the match state of all rules
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).priority = 0;
				elements.get(i).order = 0;
				elements.get(i).hits = 0;

				elements.get(i).clearLastMatch();
			}

			activeParses++;
			lastStart = 0;
			lastEnd = 0;

			// backup local name lists
			HashMap<String, NameList> nml = new HashMap<String, NameList>();

			synchronized (nameLists) {

				// copy namelist
				for (String key : nameLists.keySet()) {

					NameList nmli = nameLists.get(key);
					NameList nmlc = new NameList();

					nmlc.level = nmli.level;
					nmlc.name = nmli.name;
					nmlc.valueSrc = nmli.valueSrc;
					nmlc.prefix = nmli.prefix;

					nml.put(key, nmlc);
				}
			}

			if (args.length <= 2) {
				parseLock.unlock();
				return null;
			}

			// first argument is the SyntaxEditText view that gets updated
			String t;
			int start;
			try {
				// A wrong argument type lands in the ClassCastException handler below, which
				// releases the lock and gives up.
				view = (SyntaxEditText) args[0];
				start = (Integer) args[1];

				// A String[] holds lines that are joined with the line separator, and only this
				// path runs version detection. With lineWrap set, consecutive pieces with the
				// same line number are joined without a separator. For example, numbers {1,1,2}
				// gives ta[0]+ta[1], then a separator, then ta[2].
				if (!(args[2] instanceof String)) {
					String[] ta = (String[]) args[2];

					if (ta.length == 0) {
						t = "";
					} else {

						StringBuffer buf = new StringBuffer(ta[0]);
						Integer[] numbers = (Integer[]) args[3];
	
						// Without line numbers, a separator goes between every pair of lines.
						if (numbers == null) numbers = new Integer[0];
						for (int i = 1; i < ta.length; i++) {
							if (!EditorActivity.getDocumentManager().lineWrap || numbers.length <= i || numbers[i-1].intValue() != numbers[i].intValue())
								buf.append(EditorActivity.getDocumentManager().getNewLine());
							buf.append(ta[i]);
						}
						detectVersion(buf.toString());
						t = buf.toString();
					}
				} else {
					t = (String) args[2];
				}
			} catch (ClassCastException e) {
				
				parseLock.unlock();
				Log.e("anWriter", "Parser class cast exception!");
				return null;
			}

			// update text input for matchers
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).resetInput(t);
			}

			lastStart = start;

			if (rootFinders.length <= 0) {
				parseLock.unlock();
				return null;
			}

			// Each pass adds one top-level token, starting from the earliest match at or after
			// start.
			while (!isCancelled()) {

				// The first root finder searches to the end of the text, and its match end bounds
				// the region for the others.
				found = rootFinders[0].matchRegion(t, start, t.length());
				int len = t.length();

				if (found != null) {
					len = found.end;
				}

				for (int i = 1; i < rootFinders.length; i++) {

					if (rootFinders[i].priority > len) continue;

					newdata = rootFinders[i].matchRegion(t, start, len);

					// The current best is kept unless newdata exists and starts no later; equal
					// starts go to the later root finder. For example, best at 40 and newdata at
					// 40 replaces it, while newdata at 41 does not.
					if ((found != null || newdata == null) && (newdata == null || newdata.start > found.start))
						continue;

					found = newdata;
					len = found.end;
					// A greedy rule matching right at start stops trying further root finders.
					if (found.rule.greedy && start == found.start) break;
					continue;
				}

				// No match is left, so the rebuilt values replace the shared name-list values; a
				// cancelled parse never reaches this copy.
				if (found == null) {

					synchronized (nameLists) {

						// update local namelist
						for (String key : nameLists.keySet()) {
							NameList nmli = nameLists.get(key);
							NameList nmlc = nml.get(key);

							if (nmlc != null) {
								nmli.values.clear();
								nmli.values.addAll(nmlc.values);
							}
						}
					}

					activeParses--;
					resultIndex = 0;
					for (int i = 0; i < elements.size(); i++) {
						elements.get(i).hits = 0;
					}
					parseLock.unlock();
					return null;
				}

				// Saved because parseChildren moves lastStart to the last nested token.
				int ls = lastStart;

				// Multiline rules match again from the found start, allowing the match to run to
				// the end of the text.
				if (found.rule.multiline) {
					found = found.rule.matchRegion(t, found.start, t.length());
				}

				Candidate e = new Candidate();

				// Example: the previous token started at 100 and this one at 130, giving distance
				// 30.
				e.distance = found.start - ls;
				e.length = e.beginLength = found.end - found.start;

				e.kind = found.rule;
				e.value = found.value;
				e.beginText = t.substring(found.start, found.end);

				lastStart = found.start;
				lastEnd = found.end;
				results.add(e);

				try {
					// An error in the nested scan is logged, and the parse goes on to the parent's
					// end search.
					parseChildren(t, found.end, found.rule, e.beginLength, nml);
				} catch (Throwable exe) {
					Log.v("anWriter parse", "Runtime error in search clidren" + exe);
				}

				// lastEnd may have been advanced by parseChildren past nested tokens, so the end
				// is searched after the last child.
				endMatch = found.rule.findEnd(t, lastEnd);
				int begin = found.start + e.beginLength;
				int pos = begin;

				if (endMatch != null) {
					lastEnd = endMatch.end;
					e.endLength = endMatch.end - endMatch.start;
					e.endText = t.substring(endMatch.start, endMatch.end);
					e.length = endMatch.end - found.start;
					
					pos = endMatch.start;
				}

				for (String key : nml.keySet()) {
					NameList nmli = nml.get(key);
					
					// Text between begin and end is collected only when more than one char lies
					// between them. With endMatch null, pos equals begin, so this condition is false
					// and endMatch.start is never read.
					if (pos - begin > 1 && nmli.valueSrc.contains("child") && nmli.name.contains(e.value)
							&& nmli.level.contains(e.kind.name)) {	
						nmli.values.add(t.substring(found.start + e.beginLength, endMatch.start));
					}

					// With a prefix, only values starting with it are added, with the prefix
					// removed: prefix "$" and value "$x" adds "x".
					if (nmli.valueSrc.contains("name") && nmli.level.contains(e.kind.name)) {

						if (e.value != null && !e.value.equals("")) {

							if (nmli.prefix.equals("")) {
								nmli.values.add(e.value);
							} else {
								if (e.value.startsWith(nmli.prefix))
									nmli.values.add(e.value.substring(nmli.prefix.length()));
							}
						}
					}
				}

				// The next pass resumes after the end text or, without one, after the begin text.
				if (endMatch != null) {
					start = endMatch.end;
				} else {
					start = found.end;
				}
			}

			parseLock.unlock();
			activeParses--;

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread, and AsyncTask skips it for a cancelled task, so only
			// completed parses publish their tokens.
			tokens = results;

			if (view == null) {
				return;
			}

			// Only the current document's parser paints its view.
			if (EditorActivity.getDocumentManager().getCurrentDocument().parser == SyntaxParser.this) applyHighlighting(view);

			view.invalidate();

			super.onPostExecute(result);
		}

		/**
		 * Loops by finding this rule's end from d and then the best child between d and that end.
		 * A child starting before the end is recorded, recursed into, and has its own end
		 * consumed, which moves d past it. Stops when no end is found, the end starts at or before
		 * d, or no child starts before the end.
		 */
		public void parseChildren(String t, int d, MatchRule e, int l, HashMap<String, NameList> nml) {
			ArrayList<MatchRule> subs = e.getChildRules();

			// nothing to do
			if (subs == null || subs.size() <= 0) return;

			recursionDepth++;
			if (recursionDepth > maxRecursionDepth) {
				maxRecursionDepth = recursionDepth;
				Log.v("anWriter parse", "Recursion value is:" + maxRecursionDepth);
			}

			boolean endfound = false;
			MatchResult found, endMatch, sub;

			while (!endfound) {
				if (isCancelled()) {
					recursionDepth--;
					return;
				}

				// find end of this block
				endMatch = e.findEnd(t, d);

				if (endMatch == null || endMatch.start < d + 1) {
					break;
				}

				// let'find children inside this level
				sub = e.findBestChild(t, d, endMatch.end);

				// A child starting at or after the end belongs outside this block, so the loop
				// stops.
				if (sub == null || sub.start >= endMatch.start) endfound = true;

				// no end found, but we can add a child before endMatch found 
				if (endfound == false) {

					found = sub;

					d = found.end;

					Candidate y = new Candidate();

					// subcandidate, similar to above
					y.distance = found.start - lastStart;
					y.length = y.beginLength = found.end - found.start;
					y.kind = found.rule;
					y.value = found.value;
					y.beginText = t.substring(found.start, found.end);

					lastStart = found.start;
					lastEnd = found.end;

					results.add(y);
					parseChildren(t, found.end, found.rule, y.beginLength, nml);

					MatchResult childEnd = found.rule.findEnd(t, lastEnd);

					// and draw match
					int beginEnd = found.start + y.beginLength;
					int pos = beginEnd;

					if (childEnd != null) {

						lastEnd = childEnd.end;
						y.endLength = childEnd.end - childEnd.start;
						y.endText = t.substring(childEnd.start, childEnd.end);
						// d jumps past the child's end text, so the next search starts after the
						// whole child.
						y.length = (d = childEnd.end) - found.start;
						pos = childEnd.start;						
					}

					for (String key : nml.keySet()) {
						NameList nmli = nml.get(key);

						// Here valueSrc and level are compared for equality, while the top-level
						// pass uses contains.
						if (pos - beginEnd > 1 && nmli.valueSrc.equals("child") && nmli.name.contains(y.value)
								&& nmli.level.equals(y.kind.name))
						{
							nmli.values.add(t.substring(found.start + y.beginLength, childEnd.start));
						}

						if (nmli.valueSrc.equals("name") && nmli.level.equals(y.kind.name)) {
							if (y.value != null && !y.value.equals("")) {
								// A null prefix is treated the same as an empty one.
								if (nmli.prefix == null || nmli.prefix.equals("")) {
									nmli.values.add(y.value);
								} else {
									if (y.value.startsWith(nmli.prefix))
										nmli.values.add(y.value.substring(nmli.prefix.length()));
								}
							}
						}
					}
				}

			}

			recursionDepth--;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so each run starts with an empty result
			// list.
			results.clear();
			super.onPreExecute();
		}

	}
	
	public class NameList
	{
		public String level;
		public String valueSrc;
		public String name;
		public String prefix;
		/**
		 * Sorted and de-duplicated by the default locale's Collator, so strings it ranks as equal
		 * keep only one entry.
		 */
		TreeSet<String> values= new TreeSet<String>(Collator.getInstance());
		
		@Override
		public String toString()
		{
			return "level:" + level + " value:" + valueSrc + " name:" + name + " v:" + values + " pref:" + prefix; 
		}
	}

	public void applyHighlighting(SyntaxEditText inputEditText) {
		// All blocks are rebuilt from tokens; absolute offsets come from summing distances, so
		// distances 5 and 3 give starts 5 and 8.
		inputEditText.clearBlocks();
		
		int d = 0;

		for (int index = 0; index < tokens.size(); index++) {
			Candidate c = tokens.get(index);
			d += c.distance;
			
			EditRecord rec;
			
			// Tokens with an end get two blocks, one for the begin text and one for the end text,
			// linked to each other. The colour is picked by the rule's token type.
			if (c.endLength > 0)
			{
				rec = inputEditText.addBlock(d, d + c.beginLength, EditorActivity.getDocumentManager().getTokenColors(syntaxIndex)[c.kind.getTokenType()], null,EditorActivity.getDocumentManager().getTokenTypes().get(c.kind.name));
				// The end block covers the last endLength characters of the token and is linked
				// both ways with the begin block.
				EditRecord endRec = inputEditText.addBlock(d + c.length - c.endLength, d + c.length, EditorActivity.getDocumentManager().getTokenColors(syntaxIndex)[c.kind.getTokenType()], null,EditorActivity.getDocumentManager().getTokenTypes().get(c.kind.name));
				rec.setParent(endRec);
				endRec.setParent(rec);
			}
			else rec = inputEditText.addBlock(d, d + c.beginLength, EditorActivity.getDocumentManager().getTokenColors(syntaxIndex)[c.kind.getTokenType()], null,-1);

			// Lets later code reach the block painted for this token.
			c.editItem = rec;
		}
	}
	
	public void parseText(String text, SyntaxEditText editText) {
	
		// Only one task per parser runs its scan; the old one is cancelled, and its results are
		// never published.
		if (parseTask != null) parseTask.cancel(true);
		
		parseTask = new ParseTask();
		parseTask.execute(editText, 0, text);
	}
	
	public void parseLines(String[] text, SyntaxEditText editText) {
	
		if (parseTask != null) parseTask.cancel(true);
		
		parseTask = new ParseTask();
		// The line numbers let doInBackground join wrapped pieces of one line without a separator.
		parseTask.execute(editText, 0, text,editText.getTextNumbersArray());
	}

	public int getVersion() {
		return version;
	}

}

package com.seldaria.anwriter.editview;

import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import com.seldaria.anwriter.EditorActivity;
import history.EditAction;
import app.editor.Document;
import java.util.ArrayList;
import java.util.List;

public class SyntaxEditText extends View {

	protected TextPaint textPaint;
	protected int topLine = 0;
	protected boolean selectionMode = false;
	protected int textSize = 13;
	protected int lineHeight = 13;
	protected int offsetX = 0;
	protected int offsetY = 0;
	protected StringBuffer text = new StringBuffer();
	protected int textColor = -16777216;
	protected int highlightColor = 0;
	protected int tabSize = 3;
	int selStartLine;
	int selStartPos;
	int selEndLine;
	int selEndPos;
	boolean touching;
	boolean dragging;
	protected int gutterWidth;
	public boolean readOnly;
	// display rows and, for each row, the real line it belongs to
	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineNumbers;
	protected ArrayList<Marker> markers;
	protected ArrayList<Marker> oldMarkers;
	protected List<EditAction> undoList;
	protected EditHandler editHandler;
	
	// Inserts text at a position and remembers the inserted range so that it can be removed again.
	public class AddText extends EditAction{
				
		protected String text;
		protected boolean autoIndent = false;

		public AddText( int line , int lineStart , String text ) {
			this.line = line;
			pos = lineStart;
			this.text = text;
			autoIndent = true;
		}

		public AddText( int line , int lineStart , String text , boolean autoIndent ) {
			this.line = line;
			pos = lineStart;
			this.text = text;
			this.autoIndent = autoIndent;
		}

		public AddText( int line , int lineStart , String lineText , boolean autoIndent , boolean isInsertion){
			
			this( line , lineStart , lineText , autoIndent );
			if( !isInsertion || !EditorActivity.getDocumentManager().drawerToggle )
				return;
			// first display row of the real line
			int lineIdx = line;
			for (int i=0; i<lineNumbers.size(); i++) {
				if( lineNumbers.get(i) == line){
					lineIdx = i;
					break;
				}
			}
			// move on through the rows of that line until the offset fits in a row
			int idx = lineIdx;
			int prevIdx = idx;
			while (true) {
				if (idx >= lineNumbers.size()-1) {
					idx = prevIdx;
					break;
				}
				// An offset equal to the row length stays at the end of this row instead of moving
				// to the start of the next one.
				if (lineStart <= lines.get(idx).length())
					break;
				if (line != lineNumbers.get(idx+1))
					break;
				lineStart -= lines.get(idx).length();
				prevIdx = idx;
				idx++;
			}
			this.line = idx;
			pos = lineStart;
		}

		@Override
		public void apply() {
		    long startTime = System.currentTimeMillis();
		    long notifyEndTime = System.currentTimeMillis();
		    long notifyStartTime = System.currentTimeMillis();
			System.currentTimeMillis();
			final long shiftAndHighlightStartTime = System.currentTimeMillis();
			final boolean isInSelection = EditorActivity.getDocumentManager().drawerToggle;
		    setCurrentLine(line);
			setCursorPos(pos);						

			int diff = text.length();
			// A zero-width space becomes a plain space of the same length, so diff, taken before
			// this, stays correct.
			text = text.replace("\u200b", " ");
			
			// Nothing is inserted when the cursor offset lies past the current line buffer. The
			// document is still marked unsaved and the search is cleared.
			if (pos <= SyntaxEditText.this.text.length() && text != null) {

				if( text.indexOf("\n") != -1 ){
					// *****************
					// ***** BLOCK *****
					// *****************
					try {
					    // The -1 limit keeps trailing empty pieces, so text ending in a line break
					    // still yields an empty last piece that becomes the new final line.
					    String[] tbl = text.split("\\n", -1);
						String tab;
						String firstTab;
						boolean removeEachIndent;
						boolean removeCommonIndent;
						if( !autoIndent ){
							firstTab = "";
							tab = "";
							removeEachIndent = false;
							removeCommonIndent = false;
						}else{
							tab = getIndent( getCurrentLine() );
							// A cursor inside the leading indent is moved to its end so the
							// inserted lines line up with it.
							if( pos < tab.length() )
								setCursorPos(pos = tab.length() );
							// If the first piece does not start with the current indent, every
							// piece loses its own indent. Otherwise pieces that share the first
							// piece's deeper indent lose exactly that prefix.
							removeEachIndent = !tbl[0].startsWith(tab);
							firstTab = getIndent( tbl[0] );
							removeCommonIndent = firstTab.startsWith(tab) && firstTab.length()>=tab.length();
						}
						// the inserted lines take the indentation of the current line
						if( removeEachIndent ){
							for ( int i=0 ; i<tbl.length ; i++) {
								String oldTab = getIndent( tbl[i] );
								tbl[i] = tbl[i].substring(oldTab.length());
								// diff counts only the characters left after stripping.
								diff -= oldTab.length();
							}
						}else if( removeCommonIndent ){
							for ( int i=0 ; i<tbl.length ; i++) {								
								if( tbl[i].startsWith(firstTab) ){
									tbl[i] = tbl[i].substring(firstTab.length());
									diff -= firstTab.length();
								}
							}
						}

						int insertedChars;
						if( isInSelection ){
							// s = whole real line, joined from all its display rows
							String s = "";
							// offset becomes the cursor position within the whole real line,
							// counting the rows of that line that come before the cursor row.
							int lastRow=line , offset=pos , realLineNum = lineNumbers.get( lastRow );
							int firstRow = lastRow;
							for ( int row=line ; row>=0 && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row-- ){
								s = lines.get(row) + s;
								if( row != line ){
									offset += lines.get(row).length();
									firstRow--;
								}
							}
							for ( int row=line+1 ; row<lineNumbers.size() && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row++ ){
								s = s + lines.get(row);
								lastRow++;
							}
							
							String firstPart = s.substring(0,offset)+tbl[0];
							String lastPart = tab + tbl[tbl.length-1]+s.substring(offset);
							insertedChars = diff + tab.length();
							
							// *****************Now remove all lines between firstline and lastline
							for ( ; lastRow>=firstRow ; lastRow-- ){
								lines.remove(lastRow);
								lineNumbers.remove(lastRow);
							}
							
							// **************Now add all line from text
							List<String> newItems = wrapLine(firstPart);
							for ( int i=0 ; i<newItems.size() ; i++ ){
								lines.add(firstRow+i, newItems.get(i));
								lineNumbers.add(firstRow+i, new Integer( realLineNum ) );
							}
							// Each piece gets the next real line number, so the pieces stay
							// consecutive.
							realLineNum++;
							int lineIdx = firstRow + newItems.size();
							
							for ( int t=1 ; t<tbl.length-1 ; t++ ) {
								newItems = wrapLine(tab+tbl[t]);
								for ( int i=0 ; i<newItems.size() ; i++ ){
									lines.add(lineIdx+i, newItems.get(i));
									lineNumbers.add(lineIdx+i, new Integer( realLineNum ) );
								}
								newItems.get( newItems.size()-1 ).length();
								realLineNum++;
								lineIdx += newItems.size();
							}
							
							int lineStart = (tab+tbl[tbl.length-1]).length();
							newItems = wrapLine(lastPart);
							for ( int i=0 ; i<newItems.size() ; i++ ){
								lines.add(lineIdx+i, newItems.get(i));
								lineNumbers.add(lineIdx+i, new Integer( realLineNum ) );
							}
							// the following real lines move down by the number of inserted line breaks
							for ( int i=lineIdx+newItems.size() ; i<lineNumbers.size() ; i++ )
								lineNumbers.set(i, new Integer( lineNumbers.get(i) + tbl.length-1 ));
							setCurrentLine(lineIdx);
							setCursorPos(lineStart);
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							// Here the undo range is kept as a real line and an offset within the
							// real line, not as display rows.
							undoLine = lineNumbers.get(line);
							undoPos = offset;
							undoEndLine = lineNumbers.get(getCurrentLineNum());
							undoEndPos = (tab+tbl[tbl.length-1]).length();
							
						}else {
							String firstPart = getCurrentLine().substring(0, getCursorPos()) + tbl[0];
							String lastPart = tab + tbl[tbl.length - 1]+ getCurrentLine().substring(getCursorPos());
							insertedChars = diff + tab.length();
							// Inserting at the same index in reverse order leaves the new lines in
							// text order. The first and last slots are then overwritten with the
							// split parts of the current line.
							for (int j = tbl.length-1 ; j > 0; j--) {
								lines.add(getCurrentLineNum() + 1, tab + tbl[j]);
								insertedChars += tab.length();
							}
							lines.set(getCurrentLineNum(), firstPart);
							lines.set(getCurrentLineNum()+tbl.length-1, lastPart);
							setCurrentLine(getCurrentLineNum() + tbl.length - 1);
							setCursorPos((tab + tbl[tbl.length - 1]).length());
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							undoLine = line;
							undoPos = pos;
							undoEndLine = newLine;
							undoEndPos = newPos;
						}
						notifyStartTime = System.currentTimeMillis();
						final Document projectBrowser = EditorActivity.getDocumentManager().getDocument();
						projectBrowser.updateEditor(SyntaxEditText.this);
						updateLayout();
						notifyEndTime = System.currentTimeMillis();
						try{
							shiftInsertions(insertedChars - 1);
						}catch(Exception e){}
					}catch(Exception exc){
					}
					refreshDisplay();
				}else{
					// *****************************************
					// ***** SIMPLE INSERTION - ONE LINE  *****
					// *****************************************

					try {
						if (isInSelection) {
							int firstRow=line , lastRow=line , offset=0; 
							StringBuilder s = new StringBuilder("");
							int realLineNum = lineNumbers.get( line );
							// The whole real line is joined so the text can be inserted and
							// wrapped again as one line.
							for ( int row=line ; row>=0 && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row-- ){
								s.insert( 0 , lines.get(row) );
								if( row != line ){
									offset += lines.get(row).length();
									firstRow--;
								}
							}
							for ( int row=line+1 ; row<lineNumbers.size() && lineNumbers.get(row).intValue()==lineNumbers.get(line).intValue() ; row++ ){
								s.append( lines.get(row) );
								lastRow++;
							}
													
							// newCursorPos is measured from the start of the real line: the cursor
							// offset in the row, plus the chars in earlier rows, plus the inserted
							// text.
							int newCursorPos = pos + (text.length() + offset);
							s.insert(pos+offset, text);
							// *****************Now remove all lines between firstline and lastline
							for ( ; lastRow>=firstRow ; lastRow-- ){
								lines.remove(lastRow);
								lineNumbers.remove(lastRow);
							}
							List<String> newItems = wrapLine(s.toString());
							int cursorRow = line;
							// the cursor goes to the first row that its offset fits in
							boolean searching = true;
							for ( int i=0 ; i<newItems.size() ; i++ ){
								lines.add(firstRow+i, newItems.get(i));
								lineNumbers.add(firstRow+i, new Integer( realLineNum ) );
								if( searching ){
									// The cursor goes to the first row whose length covers the
									// remaining offset, so a cursor at a row end stays on that
									// row.
									if( newCursorPos > newItems.get(i).length() ){
										newCursorPos -= newItems.get(i).length();
									}else{
										cursorRow = firstRow + i;
										searching = false;
									}		
								}
							}
							setCurrentLineOnly( cursorRow );
							setCursorPos( newCursorPos );

							notifyStartTime = System.currentTimeMillis();
							
							shiftInsertions(text.length());
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							undoLine = lineNumbers.get(line);
							undoPos = offset + pos;
							undoEndLine = undoLine;
							undoEndPos = undoPos + text.length();
						} else {
							// The outer class's text buffer is named in full because the inner
							// field text shadows it. The buffer is written back as the current
							// line's text.
							SyntaxEditText.this.text.insert(pos, text);
							setCurrentLineText( SyntaxEditText.this.text.toString() );
							Log.v( "anWriter" , "start shift time:" + (System.currentTimeMillis()-shiftAndHighlightStartTime) );
							Log.v( "anWriter" , "start highlight:" + (System.currentTimeMillis()-shiftAndHighlightStartTime) );
							setCursorPos(getCursorPos() + text.length());
							notifyStartTime = System.currentTimeMillis();
							shiftInsertions(text.length());
							newLine = getCurrentLineNum();
							newPos = getCursorPos();
							undoLine = line;
							undoPos = pos;
							undoEndLine = newLine;
							undoEndPos = newPos;
						}
						final Document projectBrowser = EditorActivity.getDocumentManager().getDocument();
						notifyEndTime = System.currentTimeMillis();
						projectBrowser.updateEditor(SyntaxEditText.this);
						((EditorActivity) getContext()).notifyFilesChanged();
					}catch(NumberFormatException e){}
				}
				
				
			}
			((EditorActivity) getContext()).clearSearch();											
			EditorActivity.getDocumentManager().getDocument().setSaved(false);
			((EditorActivity) getContext()).notifyFilesChanged();											
            Log.v( "anWriter" , "AddText perf:" + (notifyStartTime-startTime) + " " + (notifyEndTime-notifyStartTime)  + " " + (System.currentTimeMillis()-notifyEndTime));
		}

		@Override
		public void undo() {
			// The range recorded by apply() is removed again, so apply() must run before undo().
			new RemoveEdit( undoLine,undoPos,undoEndLine,undoEndPos,true ).apply();

		}
		@Override
		public String toString() {
			return "\naddtext spos:"+pos+" sline:"+line+"text:\""+text+"\"" + " real pos:" + undoPos + " line:" + undoLine;
		}

	}

}

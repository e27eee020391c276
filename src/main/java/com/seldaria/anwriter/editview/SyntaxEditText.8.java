package com.seldaria.anwriter.editview;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import com.seldaria.anwriter.EditorActivity;
import edit.EditAction;
import java.util.ArrayList;
import java.util.List;

public class SyntaxEditText  extends View {

	// An array which contains the text lines of the file being edited.
	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineNumbers;
	protected ArrayList<EditRecord> editHistory;


	// commands that compose the edit history

	protected List<EditAction> commands;
	protected int commandGroupId=0;


	protected float density;



	protected boolean composing =false;


	protected int baseLeftPadding = 13;
	protected int baseTopPadding = 13;
	protected float charWidth = 16;
	protected int anchorLine2 = 0;

	protected int textColor = Color.BLACK;


	protected class ComposingInputConnection extends BaseInputConnection  {



		protected boolean active=false;
		protected boolean composingActive=false;
		protected int composingStart =0;
		protected int composingEnd =0;
		protected int composingStartPos=-1;
		protected int composingEndPos=-1;

		protected boolean firstEdit=false;
		protected boolean composingBeyondCursor=false;

		protected EditAction lastAction;

		public ComposingInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		protected int batchDepth;


		@Override
		public boolean setComposingText (CharSequence text, int newCursorPosition) {
			beginBatchEdit();

			int cursorPos=getCursorPos();
			int currLineNo=getCurrentLineNum();

			// While a selection exists, composing text is dropped and only the selection is
			// cleared.
			if(hasSelection) {
				resetComposition();
				clearSelection();
				redraw();
				return true;
			}

			// When the identity column is positive, both composing offsets move back by one, but
			// never below zero.
			if(identityColumn(getCurrentLineNum())>0 ) {
				if(composingStart>0)composingStart--;
				if(composingEnd >0)composingEnd --;
			}

			// deletes the word inside the edit buffer

			if(composingEnd -composingStart >0) {
				EditAction command= null;

				if(EditorActivity.getDocumentManager().drawerToggle) {

					int xx=composingStart;
					int yStart=getCurrentLineNum();
					int yEnd=getCurrentLineNum();					
					int yStartLine=getCurrentLineNum();
					int xEnd=composingEnd;

					// go back to the first wrapped line of the current logical line
					while(yStart>0 && lineNumbers.get(yStart-1).intValue()==lineNumbers.get(getCurrentLineNum()).intValue()){
						yStart--;
					}
					yEnd=yStart;
					yStartLine=yStart;

					// Converts an offset counted from the first wrapped row into a row and column
					// by subtracting row lengths, never past the current row. Since the test is
					// ">", an offset equal to a row's length stays at the end of that row.
					while(yStart<=getCurrentLineNum() && xx> lines.get(yStart).length()) {
						xx-=lines.get(yStart).length();
						yStart++;
						yStartLine++;
					}

					while(yEnd<=getCurrentLineNum() && xEnd> lines.get(yEnd).length()) {
						xEnd-=lines.get(yEnd).length();
						yEnd++;
					}


					command = new RemoveEdit(yStart, xx, yEnd, xEnd);
					// Empty text with both ends at column 0 becomes a one-character backspace at
					// the start of the row instead of a zero-width remove.
					if(text.equals("") && xx==0 && xEnd==0) {
						command=new BackspaceEdit(yStart, xx, 1);	
					}

					command.a();
					// Only the first edit of a composition goes into the command history; later
					// rewrites of the same word are applied but not recorded.
					if (firstEdit) {
						addCommand(command);
						firstEdit = false;
					}

				}
				else {
					if(getCurrentLine().length()<composingEnd && composingStart ==0) {
						command=new BackspaceEdit(getCurrentLineNum(), composingStart, composingEnd);
						if(composingStart ==0 && composingEnd ==0 && text.equals("")) {
							command=new BackspaceEdit(getCurrentLineNum(), composingStart, 1);	
						}
						command.a();
						if (firstEdit) {
							addCommand(command);
							firstEdit = false;
						}
					}
					else {
						command = new RemoveEdit(getCurrentLineNum(), composingStart,
								getCurrentLineNum(), composingEnd);
						command.a();
						if (firstEdit) {
							addCommand(command);
							firstEdit = false;
						}
					}
				}
			}

			// adds the word (from the edit buffer)
			composingStart =getCursorPos();
			composingEnd = getCursorPos()+text.length();
			if(EditorActivity.getDocumentManager().drawerToggle) {
				int yLine=getCurrentLineNum();
				// offsets are relative to the first wrapped line of the current logical line
				while(yLine>0) {
					if(lineNumbers.get(yLine-1).intValue()!=lineNumbers.get(getCurrentLineNum()).intValue()) {
						break;
					}
					yLine--;
					composingStart+=lines.get(yLine).length();
					composingEnd+=lines.get(yLine).length();
				}
				Log.v("anWriter", "composing coords:"+composingStart+" "+composingEnd);
				// The extra one when earlier logical lines exist is the same one that setSelection
				// subtracts for a positive line number, so the two must change together.
				if(yLine>0) {
					composingStart++;
					composingEnd++;
				}
			}
			else if(getCurrentLineNum()>0) {
				composingStart++;
				composingEnd++;
			}


			composingStartPos=composingStart;
			composingEndPos=composingEnd;
			if (!text.equals("")) {

				EditAction command= new AddText(getCurrentLineNum(), getCursorPos(), text.toString());
				command.a();

				lastAction=command;

				if(composingBeyondCursor && !EditorActivity.getDocumentManager().drawerToggle) {
					setCursorPos(cursorPos+newCursorPosition);
					composingBeyondCursor=false;
				}

				if ( EditorActivity.getDocumentManager().drawerToggle) {
					if(currLineNo<getCurrentLineNum()) {
						// After the text wraps onto the next row, the cursor is re-expressed
						// relative to that row. Example: cursor 12 on a 10-character row gives 2 +
						// newCursorPosition.
						int offset=cursorPos-lines.get(currLineNo).length();
						setCursorPos(offset+newCursorPosition);	
					}
				}

			}
			else {// deletion
				// An empty text ends the composition, so later calls have no range to remove.
				composingStart=-1;
				composingEnd =-1;
				lastAction=null;
			}

			if(completion.showing) {
				completion.refresh();
			}
			endBatchEdit();
			return true;
		}


		@Override
		public boolean setSelection (int start, int end) {
			// Only a collapsed selection moves the cursor here; a real range goes to the base
			// class.
			if(start==end) {
				finishComposingText();
				if (!EditorActivity.getDocumentManager().drawerToggle) {
					if(getCurrentLineNum()>0) setCursorPos(start-1); 
					else  setCursorPos(start); 
				}
				else {
					int yLineStart=getCurrentLineNum();
					int xx=0;
					int idBlock=lineNumbers.get(yLineStart);

					// Adds up the lengths of the earlier wrapped rows of the current logical line.
					while(yLineStart>=0 && lineNumbers.get(yLineStart).intValue()==lineNumbers.get(getCurrentLineNum()).intValue()){
						if(yLineStart!=getCurrentLineNum()) xx+=lines.get(yLineStart).length();
						yLineStart--;
					}

					if(idBlock>0)start-=1;
					start-=xx;
					setCursorPos(start); 	
				}

				return true;
			}
			else return super.setSelection(start, end);
		}



	}

	
	protected boolean hasSelection;
	int selectionStart;
	int selectionEnd;

	int visibleLines;

	boolean dirty;


	protected boolean contextMenuShown;
	public boolean autoIndent;

	///////////COMPLETION///////////// 

	protected EditHandler completion;


}

package com.seldaria.anwriter.editview;

import android.text.TextPaint;
import android.view.View;
import com.seldaria.anwriter.EditorActivity;
import app.editor.Document;
import app.editor.ErrorLogger;
import history.EditAction;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the text as display lines in lines, with lineNumbers giving the logical line each display
 * line belongs to. In block mode one logical line can span several consecutive display lines that
 * share the same number.
 */
public class SyntaxEditText extends View {
	protected TextPaint textPaint;

	int selectionStart, selectionEnd, visibleLines;
	boolean dirty, readOnly;
	protected int columnWidthInt;
	protected int commandGroupId = 0;
	public boolean modified;
	protected boolean composing = false;
	protected int baseLeftPadding = 13;
	protected int baseTopPadding = 13;
	protected float topOffset = 0;
	protected ArrayList<String> lines;
	protected int contentHeight = 0;
	protected ArrayList<Integer> lineNumbers;
	protected int anchorLine2 = 0;
	protected int cursorPos = 0;
	protected StringBuffer text = new StringBuffer();
	protected ArrayList<EditRecord> blocks;
	protected int leftScroll = 0;
	protected ArrayList<EditRecord> editHistory;
	protected List<EditAction> commands;
	protected EditHandler completion;

	/**
	 * Deletes the range from (startLine, startPos) to (endLine, endPos) and keeps the deleted text
	 * so undo can put it back.
	 */
	public class RemoveEdit extends EditAction {
		protected StringBuffer removedText;

		public RemoveEdit(int startLine, int startPos, int endLine, int endPos) {
			this.startLine = startLine;
			this.startPos = startPos;
			this.endLine = endLine;
			this.endPos = endPos;
			removedText = new StringBuffer();
		}

		/**
		 * With fix set in block mode, the given positions are read as a logical line number and an
		 * offset in it, and are turned into a display line index and an offset within that
		 * segment.
		 */
		public RemoveEdit(int startLine, int startPos, int endLine, int endPos, boolean fix) {
			this(startLine, startPos, endLine, endPos);
			if (fix && EditorActivity.getDocumentManager().blockMode) {
				// map the logical start position onto the wrapped display line holding it
				int lineNum = 0;
				// If no display line carries the logical number, the number itself is used as the
				// display index.
				while (true) {
					if (lineNum >= lineNumbers.size()) {
						lineNum = startLine;
						break;
					}
					if (lineNumbers.get(lineNum).intValue() == startLine) {
						break;
					}
					lineNum++;
				}
				int lastLineNum = lineNum;
				// Walks forward over the wrapped segments, subtracting each segment's length. An
				// offset equal to a segment's length stays at that segment's end. Segments of
				// length 10, 10 and 5 with startPos 23 end on the third segment at offset 3.
				while (true) {
					if (lineNum >= lineNumbers.size() - 1) {
						lineNum = lastLineNum;
						break;
					}
					if (startPos <= lines.get(lineNum).length()) {
						break;
					}
					if (startLine != lineNumbers.get(lineNum + 1).intValue()) {
						break;
					}
					startPos -= lines.get(lineNum).length();
					lastLineNum = lineNum;
					lineNum++;
				}
				this.startLine = lineNum;
				this.startPos = startPos;

				// same for the end position
				lineNum = 0;
				while (true) {
					if (lineNum >= lineNumbers.size()) {
						lineNum = endLine;
						break;
					}
					if (lineNumbers.get(lineNum).intValue() == endLine) {
						break;
					}
					lineNum++;
				}
				int prevENum = lineNum;
				while (true) {
					if (lineNum >= lineNumbers.size()) {
						lineNum = prevENum;
						break;
					}
					if (endPos <= lines.get(lineNum).length()) {
						break;
					}
					if (endLine != lineNumbers.get(lineNum + 1).intValue()) {
						break;
					}
					endPos -= lines.get(lineNum).length();
					prevENum = lineNum;
					lineNum++;
				}
				this.endLine = lineNum;
				this.endPos = endPos;
			}
		}

		@Override
		public void redo() {
			try {
				// This is the negative length of the removed part and is passed to shiftInsertions
				// at the end. Across lines it is minus the start line's tail minus the end line's
				// head.
				int comp = startPos - endPos;
				if(startLine!=endLine){
					comp = startPos - lines.get(startLine).length() - endPos;
				}
				removedText.setLength(0);

				Document currentDocument;
				boolean blockMode = EditorActivity.getDocumentManager().blockMode;
				int locStartPos = startPos;
				int locStartLine = startLine;
				// Outside block mode the undo point is just the start of the range.
				absPos = locStartPos;
				this.absLine = locStartLine;
				absEndPos = endPos;
				absEndLine = endLine;
				if(blockMode){

					int t;
					//save memento-text
					ArrayList<String> newlines = new ArrayList<>();
					int startLineTextIndex = startLine;
					int endLineTextIndex = endLine;
					locStartPos = startPos;
					int endPos2 = endPos;
					int startLineNum = lineNumbers.get(startLineTextIndex);
					int endLineNum = lineNumbers.get(endLine);

					if(startLine>0){
						t = lineNumbers.get(startLine);
						int t2 = lineNumbers.get(startLine -1);
					}
					// Moves back to the first segment of the start's logical line, so locStartPos
					// becomes an offset within the whole logical line.
					while (startLineTextIndex > 0 && lineNumbers.get(startLineTextIndex - 1).intValue() == lineNumbers.get(startLine).intValue()) {
						startLineTextIndex--;
						locStartPos += lines.get(startLineTextIndex).length();
					}

					// Counts the end offset from the start of the end's logical line.
					for (int j = endLine - 1; j >= 0 && lineNumbers.get(j).intValue() == lineNumbers.get(endLine).intValue(); j--) {
						endPos2 += lines.get(j).length();
					}

					// Takes in every remaining segment of the end's logical line, so whole logical
					// lines get replaced.
					while (endLineTextIndex < lineNumbers.size() - 1 && lineNumbers.get(endLineTextIndex + 1).intValue() == lineNumbers.get(endLine).intValue()) {
						endLineTextIndex++;
					}

					this.absLine = startLineNum;
					this.absEndLine = endLineNum;
					this.absPos = locStartPos;
					this.absEndPos = endPos2;
					//fill state
					String l = lines.get(startLineTextIndex);
					// Rejoins the segments into one string per logical line.
					for (int i = startLineTextIndex; i < endLineTextIndex; i++) {
						if (lineNumbers.get(i).intValue() == lineNumbers.get(i + 1).intValue()) {
							l += lines.get(i + 1);
						} else {
							newlines.add(l);
							l = lines.get(i + 1);
						}
					}
					newlines.add(l);

					//save removedText and changes buffers
					if (startLine == endLine) {
						removedText.append(lines.get(startLine).substring(startPos, endPos));
					} else {
						removedText.append(lines.get(startLine).substring(startPos));
						for (int j = startLine + 1; j < endLine; j++) {
							// A separator goes into the removed text only where the logical line
							// changes, never between wrapped segments.
							if (lineNumbers.get(j).intValue() != lineNumbers.get(j - 1).intValue()) removedText.append(EditorActivity.getDocumentManager().getLineSeparator());
							removedText.append(lines.get(j));
						}
						if (lineNumbers.get(endLine).intValue() != lineNumbers.get(endLine - 1).intValue()) removedText.append(EditorActivity.getDocumentManager().getLineSeparator());
						removedText.append(lines.get(endLine).substring(0, endPos));
					}

					//delete to linesnumbers

					String newRegStart = newlines.get(0).substring(0, locStartPos);
					String newRegEnd = newlines.get(newlines.size() - 1).substring(endPos2);
					String newReg = newRegStart + newRegEnd;

					// Removes in descending order so the lower indices stay valid.
					for (int i = endLineTextIndex; i >= startLineTextIndex; i--) {

						lines.remove(i);
						lineNumbers.remove(i);
					}
					//add to linesnumbers
					List<String> strings = wrapLine(newReg);

					boolean setCursor = false;
					// Reinserts the joined remainder rewrapped, all tagged with the start's
					// logical number, and finds the segment that holds the cursor.
					for (int i = 0; i < strings.size(); i++) {
						String line = strings.get(i);
						lines.add(startLineTextIndex + i, line);
						lineNumbers.add(startLineTextIndex + i, new Integer(startLineNum));
						if(!setCursor){
							if(strings.get(i).length()<locStartPos){
								locStartPos-=strings.get(i).length();
							}else{
								setCursor=true;
								locStartLine=startLineTextIndex + i;

							}
						}
					}
					//set insert postions
					for(int i = startLineTextIndex+strings.size(); i < lineNumbers.size();i++){

						lineNumbers.set( i,new Integer( lineNumbers.get(i) - (endLineNum - startLineNum)));


					}
				}else{





					if (startLine != endLine) {
						try{
							int startLen = lines.get(startLine).substring(startPos).length();
							removedText.append(lines.get(startLine).substring(startPos));
							removedText.append("\n");
							removedText.append(lines.get(endLine).substring(0, endPos));
							lines.set(startLine, lines.get(startLine).substring(0, startPos)
									+ lines.get(endLine).substring(endPos));
							// Runs from endLine downward so removals don't shift indices still to
							// be visited. Each middle line is inserted right after the start
							// line's tail and its "\n", and going backwards leaves them in order.
							for (int i = endLine; i > startLine; i--) {
								if (i != endLine) {
									removedText.insert(startLen+1, "\n");
									removedText.insert(startLen+1, lines.get(i));
								}
								lines.remove(i);
							}
						}catch (StringIndexOutOfBoundsException e){
							// Bounds errors are rethrown with this edit's positions.
							throw new IllegalStateException("st:" + startPos  + " end:" + endPos + " stLen: stLine:"
									+ startLine + " enLine:" + endLine);
						}

					} else {
						if (startPos < 0 || endPos < 0){
							throw new IllegalStateException("st:" + startPos + " end:" + endPos + " stLen: stLine:"
									+ startLine + " enLine:" + endLine + " linetext:"+lines.get(startLine));
						}
						// A reversed range on one line is swapped into order. This rewrites the
						// stored fields, so later redos see it ordered.
						if(startPos>endPos){
							int t = startPos;
							startPos=endPos;
							endPos = t;
						}
						if (endPos > lines.get(startLine).length())
							throw new UnsupportedOperationException("st:" + startPos + " end:" + endPos + " stLen: stLine:"
									+ startLine +  " linetext:"+lines.get(startLine));
						if(startPos > lines.get(startLine).length() || endPos > lines.get(startLine).length()) {
							throw new UnsupportedOperationException("st:" + startPos + " end:" + endPos + " stLen: stLine:"
									+ startLine + " linetext:" + lines.get(startLine));

						}

						removedText.append(lines.get(startLine)
								.substring(startPos, endPos));
						lines.set(startLine,
								lines.get(startLine).substring(0, startPos)
										+ lines.get(startLine).substring(endPos));
					}
				}


				// Runs after either branch. The document is rebound before the cursor is placed,
				// and insertions are shifted by comp last.
				currentDocument = EditorActivity.getDocumentManager().getCurrentDocument();
				currentDocument.setTextChanged(false);
				((EditorActivity) getContext()).notifyFilesChanged();
				currentDocument.bindView(SyntaxEditText.this);
				SyntaxEditText.this.setCurrentLine(locStartLine);
				SyntaxEditText.this.setCursorPos(locStartPos);
				((EditorActivity) SyntaxEditText.this.getContext()).clearSearch();
				SyntaxEditText.this.shiftInsertions(comp);
			} catch (NumberFormatException e) {
				// Only NumberFormatException is logged here. Any other exception reaches the
				// caller.
				ErrorLogger.getInstance().log("Text remove ERROR! " + removedText + " "
						+ startLine + " " + startPos + " " + endLine + " " + endPos);
			}
		}

		@Override
		public void undo() {
			// Puts the removed text back at the start point. In block mode that point is the
			// logical line and the offset within it.
			new AddText(absLine, absPos, removedText.toString(), false, true).redo();
		}

		@Override
		public String toString() {
			return "\nremove spos:" + startPos + " sline:" + startLine
					+ " epos:" + endPos + " eline:" + endLine + 
					"text:\"" +removedText + "\""+
					" absline:"+absLine + 
					" abspos:"+absPos;
		}
	}
	/**
	 * Backspace of num characters before pos on line. It stores what it deleted for undo.
	 */
	protected class BackspaceEdit extends EditAction {
		protected int pos, num, line;
		protected String removedText;

		public BackspaceEdit(int line, int pos, int num) {
			this.pos = pos;
			this.num = num;
			this.line = line;
		}

		@Override
		public void redo() {
			setCurrentLine(line);
			boolean blockMode = EditorActivity.getDocumentManager().blockMode;
			if (blockMode) {
				int st = line;
				int posInLine = this.pos;
				int stBlock = st;
				// Turns pos into an offset in the whole logical line by adding the lengths of
				// earlier segments.
				while (stBlock > 0 && lineNumbers.get(stBlock- 1).intValue() == lineNumbers.get(line).intValue()) {
					stBlock--;
					posInLine += lines.get(stBlock).length();
				}
				int endBlock = st;
				while (endBlock < lineNumbers.size() -1 && lineNumbers.get(endBlock + 1).intValue() == lineNumbers.get(line).intValue()) {
					endBlock++;
				}
				//save memento-text
				String str = lines.get(stBlock);
				for (int i = stBlock; i < endBlock; i++) {
					str += lines.get(i + 1);
				}
				// Lines are joined only when the backspace is at the very start of a logical line
				// that is not on the first display line.
				if (posInLine == 0 && stBlock > 0) {
					// backspace at the start of a logical line joins it with the previous one
					int cursorPos2 = posInLine;
					int cursorLine = stBlock - 1;
					int cursorLineNam = lineNumbers.get(cursorLine);
					String s = lines.get(cursorLine);
					// The cursor goes to the join point, which is the previous logical line's full
					// length.
					cursorPos2 += s.length();
					int j = stBlock - 2;
					while (j > 0 && lineNumbers.get(cursorLine).intValue() == lineNumbers.get(j).intValue()) {
						s = lines.get(j) + s;
						cursorPos2 += lines.get(j).length();
						j--;
						cursorLine--;
					}
					s += str;
					// Removes endBlock - cursorLine + 1 display lines, always at index cursorLine,
					// because the list closes up after each removal.
					for (int i = endBlock; i >= cursorLine; i--) {
						lines.remove(cursorLine);
						lineNumbers.remove(cursorLine);
					}
					//add to linesnumbers
					List<String> strings = wrapLine(s);
					boolean setCursor = false;
					int newLine = cursorLine;
					for (int i = 0; i < strings.size(); i++) {
						String line = strings.get(i);
						lines.add(cursorLine + i, line);
						lineNumbers.add(cursorLine + i, new Integer(cursorLineNam));
						if (!setCursor) {
							if (strings.get(i).length() < cursorPos2) {
								cursorPos2 -= strings.get(i).length();
							} else {
								setCursor = true;
								newLine = cursorLine + i;
							}
						}
					}
					{//set insert postions
						// Two logical lines became one, so every later logical number drops by 1.
						for (int i = cursorLine + strings.size(); i < lineNumbers.size(); i++) {
							lineNumbers.set(i, new Integer(lineNumbers.get(i) - 1));
						}
					}
					anchorLine2 = newLine;
					setCurrentLineText(lines.get(anchorLine2));
					setCursorPos(cursorPos2);
					startLine = anchorLine2;
					startPos = cursorPos2;
					// Undo reinserts a line break, which splits the lines again.
					removedText = "\n";
					refreshLayout();
				} else {
					if (posInLine <= str.length()) {
						// Clamps so backspace never deletes past the start of the logical line.
						// This changes num on the edit itself.
						if (posInLine - num < 0)
							this.num = posInLine;
						int posInLine2 = posInLine - num;


						int notFound = lineNumbers.get(stBlock);
						StringBuilder stringBuilder = new StringBuilder(str);
						removedText = stringBuilder.substring(posInLine2, posInLine2 + num);
						stringBuilder.delete(posInLine2, posInLine2+num);
						// The number of logical lines is unchanged, so no renumbering follows.
						for (int i = endBlock; i >= stBlock; i--) {
							lines.remove(stBlock);
							lineNumbers.remove(stBlock);
						}
						//add to linesnumbers
						List<String> strings = wrapLine(stringBuilder.toString());
						boolean setCursor = false;
						int anchorLine22 = stBlock;
						for (int i = 0; i < strings.size(); i++) {
							String line = strings.get(i);
							lines.add(i + stBlock, line);
							lineNumbers.add(i + stBlock, new Integer(notFound));
							if (!setCursor) {

								if (strings.get(i).length() < posInLine2) {
									posInLine2 -= strings.get(i).length();
								} else {
									setCursor = true;
									anchorLine22 = stBlock + i;
								}
							}
						}
						anchorLine2 = anchorLine22;
						setCurrentLineText(lines.get(anchorLine22));
						setCursorPos(posInLine2);
						startLine = anchorLine2;
						startPos = posInLine2;
					}
				}
			} else if (pos == 0 && getCurrentLineNum() > 0 && num > 0) {
				// Outside block mode text holds the current line. The previous line is prepended
				// and removed, and the current line index moves up by one. num must be positive,
				// so a zero-length backspace at column 0 does nothing.
				text.insert(0, lines.get(getCurrentLineNum() - 1));
				int tPos = lines.get(getCurrentLineNum() - 1).length();
				lines.remove(getCurrentLineNum() - 1);
				anchorLine2--;
				setCurrentLineText(text.toString());
				setCursorPos(tPos);
				startLine = anchorLine2;
				startPos = tPos;
				removedText = "\n";
				refreshLayout();
			} else if (pos <= text.length()) {
				int pos = this.pos;
				// Same clamp as in block mode. The removed characters then shift insertions by
				// -num.
				if (pos - num < 0)
					num = pos;
				pos -= num;
				removedText = text.substring(pos, pos + num);
				text.delete(pos, pos + num);
				setCursorPos(pos);
				setCurrentLineText(text.toString());
				startLine = getCurrentLineNum();
				startPos = pos;
				shiftInsertions(-num);
			}
			((EditorActivity) getContext()).clearSearch();
			Document currentDocument = EditorActivity.getDocumentManager().getCurrentDocument();
			currentDocument.setTextChanged(false);
			
			((EditorActivity) getContext()).notifyFilesChanged();
			currentDocument.bindView(SyntaxEditText.this);

			absLine = startLine;
			absPos = startPos;
			// Turns the display position back into a logical line and an offset across its
			// segments, which is what undo hands to AddText.
			if (blockMode) {
				//find out absline,abspos
				int index = absLine;
				int pos = absPos;
				while (index > 0) {
					if (lineNumbers.get(index - 1).intValue() == lineNumbers.get(anchorLine2).intValue()) {
						index--;
						pos += lines.get(index).length();
					} else {
						break;
					}
				}
				absLine = lineNumbers.get(startLine);
				absPos = pos;
			}
		}
		@Override
		public void undo() {
			new AddText(absLine, absPos, removedText, false, true).redo();
		}
		@Override
		public String toString() {
			return "\nback pos:" + pos + " num:" + num + " line:" + line +
					"text:\"" +removedText + "\"";
		}
	}
}

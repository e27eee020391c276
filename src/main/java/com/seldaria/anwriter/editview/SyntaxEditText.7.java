package com.seldaria.anwriter.editview;

import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import com.seldaria.anwriter.AppSettings;
import edit.EditAction;
import java.util.ArrayList;
import java.util.List;
import app.editor.ConsoleLogger;

/**
 * Editor view. The text is held as display rows in lines. Consecutive rows with equal lineNumbers
 * entries are treated as wrapped pieces of one logical line.
 */
public class SyntaxEditText extends View {

	protected EditHandler completion;
	protected float lineHeight = 16;
	protected float charWidth = 16;
	protected int anchorLine2 = 0;
	protected int cursorPos = 0;
	protected int cursorVisualColumn = 0;
	protected int scrollLine = 0;
	protected boolean initialized = false;
	protected int selectionStart;
	int selectionEnd;
	int caretColor;
	int insertionCount;
	int insertionLine;
	int insertionColumn;
	boolean dirty;
	int composingAnchor;
	public boolean autoIndent;
	protected int baseLeftPadding = 13;
	protected int baseTopPadding = 13;
	protected float density;
	protected boolean contextMenuShown;
	public boolean suppressCursorText;

	// === CLASS FIELDS ===
	protected StringBuffer text = new StringBuffer();
	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineNumbers;
	protected ArrayList<EditRecord> blocks;
	protected double scaleFactor;
	protected ArrayList<EditRecord> editHistory;
	protected List<EditAction> commands;

	protected int textColor = 0xFF000000; // black
	protected int batchDepth = 0;

	protected boolean hasSelection;

	/**
	 * Shows the input method only the current logical line, starting with "\n" when a line
	 * precedes it. Offsets from the input method are therefore one larger than row columns
	 * whenever that "\n" is present.
	 */
	protected class ComposingInputConnection extends BaseInputConnection {
		protected int editDepth;
		protected int composingStart = 0, composingEnd = 0;

		protected int composingLength = 0;

		protected EditAction lastAction;
		protected int composingStartPos = -1, composingEndPos = -1;
		protected boolean composingActive = false;
		protected int pendingCount = 0;
		protected boolean active = false;
		protected boolean firstEdit = false;
		protected boolean composingBeyondCursor = false;

		public ComposingInputConnection() {
			super(SyntaxEditText.this, true);
		}

		/** Reset composing state(end batch, reset flags, apply pending actions) */
		public void resetComposition() {
			completion.inserting = false;
			batchDepth = 0;
			active = false;
			firstEdit = false;

			composingEnd = composingStart = -1;

			// if a pending Action exists, register
			if (lastAction != null) {
				// The pending action goes into history before the composing state is dropped, so
				// it can still be undone.
				addCommand(lastAction);
				lastAction = null;
			}

			refreshView();
		}

		/**
		 * Ends the batch edit and refreshes the completion list if it is showing.
		 */
		public void finishBatch() {
			batchDepth = 0;
			active = false;

			refreshView();

			// if have completion open, refresh it's display
			if (completion.showing && completion.inserting) {
				completion.inserting = false;
				completion.refresh();
			}
			completion.inserting = false;
		}

		@Override
		public boolean beginBatchEdit() {
			// Nesting counter; only the outermost endBatchEdit calls finishBatch.
			batchDepth++;
			completion.inserting = true;
			active = true;
			return true;
		}

		public ExtractedText buildExtractedText() {
			ExtractedText et = new ExtractedText();
			int offset;
			int lineNum = getCurrentLineNum();
			int currentLineNum = getCurrentLineNum();
			if (getCurrentLineNum() > 0) {
				// The leading "\n" tells the input method a line break precedes the cursor, and
				// the offset grows by one to match.
				et.text = "\n" + getCurrentLine().substring(0, getCursorPos());
				offset = getCursorPos() + 1;
			} else {
				et.text = getCurrentLine().substring(0, getCursorPos());
				offset = getCursorPos();
			}

			if (AppSettings.getInstance().lineWrap) {
				int cln = lineNum;
				offset = getCursorPos();
				et.text = getCurrentLine().substring(0, getCursorPos());
				// prepend the previous rows of the same wrapped line
				while (--cln >= 0 && lineNumbers.get(cln).intValue() == lineNumbers.get(currentLineNum).intValue()) {
					et.text = lines.get(cln) + et.text;
					offset += lines.get(cln).length();
				}
				// A separator is added only when an earlier logical line exists.
				if (cln >= 0) {
					et.text = "\n" + et.text;
					offset += 1;
				}
			}
			et.startOffset = 0;
			et.partialEndOffset = offset;
			et.partialStartOffset = 0;
			et.selectionStart = offset;
			return et;
		}

		@Override
		public boolean commitCompletion(CompletionInfo text) {
			return super.commitCompletion(text);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			beginBatchEdit();
			beginGroup();
			clearComposingText();
			// With a selection active, the committed text is not inserted; the selection is only
			// cleared.
			if (hasSelection) {
				resetComposition();
				resetPendingCompletion();
				clearSelection();
				updateCursor();
				return true;
			} else {
				contextMenuShown = false;
			}

			// Composing offsets count the leading "\n", so they are moved back by one to become
			// row columns.
			if (getCurrentLineNum() > 0) {
				if (composingStart > 0) {
					composingStart--;
				}
				if (composingEnd > 0) {
					composingEnd--;
				}
			}
			if (composingEnd - composingStart > 0) {
				int currentLineNum = getCurrentLineNum();
				EditAction removeCommand;
				if (AppSettings.getInstance().lineWrap) {
					int remainingStart = composingStart;
					int remaininingEnd = composingEnd;
					// Recherche ligne de début
					int cln = currentLineNum;
					// Moves to the first row of the wrapped logical line.
					while (cln > 0 && lineNumbers.get(cln - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						cln--;
					}

					int startLine = cln;
					// Décalage si remainingStart dépasse la longueur de la ligne de début
					while (startLine <= getCurrentLineNum() && remainingStart > lines.get(startLine).length()) {
						remainingStart -= lines.get(startLine).length();
						startLine++;
					}

					// Recherche ligne de fin
					while (cln <= getCurrentLineNum() && remaininingEnd > lines.get(cln).length()) {
						remaininingEnd -= lines.get(cln).length();
						cln++;

					}
					int endLine = cln;

					// Création de RemoveEdit
					removeCommand = new RemoveEdit(startLine, remainingStart, endLine,
							remaininingEnd);
				} else {
					removeCommand = new RemoveEdit(getCurrentLineNum(), composingStart,
							getCurrentLineNum(), composingEnd);
				}

				removeCommand.apply();
				// Only the first replacement after a non-empty setComposingRegion is put in
				// history. Later removals are applied without being recorded.
				if (firstEdit) {
					addCommand(removeCommand);
					firstEdit = false;
				}
			}

			composingStart = composingEnd = 0;
			lastAction = null;
			// check if in completion mode. If so, the newline means that we have to send the selectedEntry
			if (completion.showing && text.toString().equals("\n")) {
				resetComposition();
				resetPendingCompletion();
				completion.applySelected();
				return true;
			} else {
				if (text.toString().equals("")) {
					resetPendingCompletion();
					endBatchEdit();
					return true;
				} else {
					// create the command
					EditAction addCommand = new AddText(getCurrentLineNum(), getCursorPos(), text.toString());
					addCommand.apply();
					addCommand(addCommand);
					// Stored in input-method coordinates, hence the +1 for the leading "\n".
					this.composingStartPos = getCursorPos();
					this.composingEndPos = getCursorPos() + text.length();

					if (getCurrentLineNum() > 0) {
						this.composingStartPos++;
						this.composingEndPos++;
					}
					if (applyCompletion(text.toString())) {
						resetPendingCompletion();
						return true;
					} else {
						resetPendingCompletion();
						if (completion.showing) {
							completion.refresh();
						}
						endBatchEdit();
						return true;
					}
				}
			}
		}

		/**
		 * Removes the composingLength characters just before the cursor from text and moves the
		 * cursor back by the same amount. composingLength always ends at 0.
		 */
		protected void clearComposingText() {
			if (composingLength > 0) {
				text.delete(getCursorPos() - composingLength, getCursorPos());
				setCursorPos(getCursorPos() - composingLength);
				shiftInsertions(-composingLength);
			}
			composingLength = 0;
		}

		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength) {
			beginBatchEdit();
			// select case
			if (hasSelection) {
				resetComposition();
				clearSelection();
				updateCursor();
				return true;
			} else {
				if (contextMenuShown) {
					undo();
				}
			}

			if (leftLength > 0) {
				if (isSelectionMode()) {
					clearSelection();
				}
				// The deletion reaches into earlier rows of the same wrapped line. For example,
				// cursor column 3, leftLength 8 and a previous row of 10 give remainingStart 5 and
				// cleanStart 5, so the removal runs from (previous row, 5) to (current row, 3).
				if (AppSettings.getInstance().lineWrap && leftLength > getCursorPos()) {
					// traiter les différentes cas pour avoir le nombre caractères à supprimer au
					// début de la visual line
					int currentLineNum = getCurrentLineNum();
					int remainingStart = leftLength - getCursorPos();
					int startLine = currentLineNum;
					int cleanStart = 0;

					while (startLine > 0 && lineNumbers.get(startLine - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						startLine--;
						if (remainingStart > lines.get(startLine).length()) {
							remainingStart -= lines.get(startLine).length();
							continue;
						} else {// deletion start line is found
							cleanStart = lines.get(startLine).length() - remainingStart;
							break;
						}
					}
					// On the first row of a logical line with the cursor at column 0, this is a
					// plain backspace over the line break.
					if (startLine == getCurrentLineNum() && getCursorPos() == 0) { // le cas le plus simple
						BackspaceEdit removeCommand = new BackspaceEdit(getCurrentLineNum(), getCursorPos(), leftLength);
						removeCommand.apply();
						addCommand(removeCommand);
					} else { // on a donc une altération de la suppression
						RemoveEdit removeCommand = new RemoveEdit(startLine, cleanStart, getCurrentLineNum(), getCursorPos());
						removeCommand.apply();
						addCommand(removeCommand);
					}
				} else {
					BackspaceEdit removeCommand = new BackspaceEdit(getCurrentLineNum(), getCursorPos(), leftLength);
					removeCommand.apply();
					addCommand(removeCommand);
				}
			}

			if (rightLength > 0) {
				// Deletion after the cursor stops at the end of the row. For example, row length
				// 10, cursor 8 and rightLength 5 leave 2.
				if (getCursorPos() + rightLength > lines.get(getCurrentLineNum()).length()) {
					rightLength = lines.get(getCurrentLineNum()).length() - getCursorPos();
				}
				RemoveEdit removeCommand = new RemoveEdit(getCurrentLineNum(), getCursorPos(), getCurrentLineNum(),
						getCursorPos() + rightLength);
				removeCommand.apply();
				addCommand(removeCommand);
			}
			endBatchEdit();
			return true;
		}

		@Override
		public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
			// Deletion by code points is declined by returning false.
			return false;
		}

		@Override
		public boolean endBatchEdit() {
			// batchDepth never drops below 0.
			if (batchDepth > 0) {
				batchDepth--;
			}
			if (batchDepth > 0) {
				active = true;
			} else {
				finishBatch();
			}

			return true;
		}

		@Override
		public boolean finishComposingText() {
			beginBatchEdit();
			composingStart = composingEnd = -1;
			firstEdit = false;
			composingBeyondCursor = false;
			if (lastAction != null) {
				addCommand(lastAction);
				lastAction = null;
			}
			if (contextMenuShown) {
				contextMenuShown = false;
				return true;
			}
			endBatchEdit();
			return true;
		}

		@Override
		public int getCursorCapsMode(int reqModes) {
			// No capitalisation mode is ever requested.
			return 0;
		}

		/**
		 * Builds a new Editable holding only the text before the cursor, so changes to it do not
		 * reach the view.
		 */
		@Override
		public Editable getEditable() {

			Editable editable;
			String s = "";
			if (getCurrentLineNum() > 0) {
				s = "\n" + getCurrentLine().substring(0, getCursorPos());
			} else {
				s = getCurrentLine().substring(0, getCursorPos());
			}

			if (AppSettings.getInstance().lineWrap) {

				int cln = getCurrentLineNum();

				String lineBuffer = getCurrentLine().substring(0, getCursorPos());
				while (--cln >= 0 && lineNumbers.get(cln).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
					lineBuffer = lines.get(cln) + lineBuffer;
				}
				if (cln >= 0) {
					lineBuffer = "\n" + lineBuffer;
				}
				s = lineBuffer;
			}

			editable = Editable.Factory.getInstance().newEditable(s);
			return editable;
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {

			// Records that the input method asked to keep monitoring the extracted text.
			if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
				composingActive = true;
			}

			ExtractedText et = new ExtractedText();
			int offset;
			pendingCount = request.token;

			if (getCurrentLineNum() > 0) {
				offset = getCursorPos() + 1;
				et.text = "\n" + getCurrentLine();
			} else {
				offset = getCursorPos();
				et.text = getCurrentLine();
			}

			if (AppSettings.getInstance().lineWrap) {
				int currentLineNum = getCurrentLineNum();
				int cln = getCurrentLineNum();

				offset = getCursorPos();

				et.text = getCurrentLine();
				while (--cln >= 0 && lineNumbers.get(cln).intValue() == lineNumbers.get(currentLineNum).intValue()) {
					et.text = lines.get(cln) + et.text;
					offset += lines.get(cln).length();
				}
				if (cln >= 0) {
					et.text = "\n" + et.text;
					offset += 1;
				}
			}

			et.startOffset = 0;
			// The partial range reports the current composing region.
			et.partialEndOffset = composingEnd;
			et.partialStartOffset = composingStart;
			et.selectionStart = offset;
			et.selectionEnd = offset;
			return et;

		}

		@Override
		public CharSequence getSelectedText(int flags) {
			return null;
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags) {
			// In wrap mode no text after the cursor is reported.
			if (AppSettings.getInstance().lineWrap) {
				Log.v("anWriter", "Text after cursor: returning emty string bc isLineWrap activated");
				return "";
			}


			suppressCursorText = false;

			String str = "";
			try {
				String text = lines.get(getCurrentLineNum()).substring(getCursorPos());
				if (text.length() > n) {
					str = text.substring(0, n);
				} else {
					str = text;
				}
			} catch (Exception e) {
				ConsoleLogger.getInstance().log("text before cursor exception");

			}
			return "";

		}

		@Override
		public CharSequence getTextBeforeCursor(int length, int flags) {

			String str = "";
			suppressCursorText = false;

			try {
				if (getCursorPos() > lines.get(getCurrentLineNum()).length()) {
					setCursorPos(lines.get(getCurrentLineNum()).length() - 1);
					return "";
				}
				// When the request fits in the current row, the text is returned without the
				// leading "\n".
				if (getCursorPos() - length >= 0) {
					str = lines.get(getCurrentLineNum()).substring(getCursorPos() - length, getCursorPos());
				} else {

					String lineBuffer;

					if (AppSettings.getInstance().lineWrap) {
						int currentLineNum = getCurrentLineNum();

						// Characters still needed from earlier rows. For example, length 6 with
						// the cursor at column 2 takes 4 characters from the rows before.
						int remainingStart = length - getCursorPos();
						lineBuffer = lines.get(getCurrentLineNum()).substring(0, getCursorPos());

						while (currentLineNum > 0 && lineNumbers.get(currentLineNum - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
							currentLineNum--;
							if (remainingStart > lines.get(currentLineNum).length()) {
								remainingStart -= lines.get(currentLineNum).length();
								lineBuffer = lines.get(currentLineNum) + lineBuffer;
								continue;
							} else {
								int cleanStart = lines.get(currentLineNum).length() - remainingStart;
								lineBuffer = lines.get(currentLineNum).substring(cleanStart) + lineBuffer;
								break;
							}
						}

						if (currentLineNum > 0) {
							lineBuffer = "\n" + lineBuffer;
						}
					} else {
						if (getCurrentLineNum() > 0) {
							lineBuffer = "\n" + lines.get(getCurrentLineNum()).substring(0, getCursorPos());
						} else {
							lineBuffer = lines.get(getCurrentLineNum()).substring(0, getCursorPos());
						}
					}

					// Clamped so the substring start is never negative.
					if (length > lineBuffer.length()) {
						length = lineBuffer.length();
					}
					str = lineBuffer.substring(lineBuffer.length() - length, lineBuffer.length());
				}

			} catch (Exception e) {
				ConsoleLogger.getInstance().log("text before cursor exception");
			}

			return str;

		}

		@Override
		public boolean performEditorAction(int actionCode) {
			// Any pending action is recorded before the editor action runs.
			resetComposition();
			beginBatchEdit();
			boolean result = super.performEditorAction(actionCode);
			endBatchEdit();
			return result;
		}

		@Override
		public boolean requestCursorUpdates(int cursorUpdateMode) {
			return super.requestCursorUpdates(cursorUpdateMode);
		}

		@Override
		public boolean setComposingRegion(int start, int end) {
			beginBatchEdit();
			if (start >= 0 && end >= 0) {
				int currentLineNum = getCurrentLineNum();
				int cursorAdjustement = 0;

				if (AppSettings.getInstance().lineWrap) {
					while (currentLineNum > 0 && lineNumbers.get(currentLineNum - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						currentLineNum--;
						cursorAdjustement += lines.get(currentLineNum).length();
					}
				}

				// Decides whether the region reaches past the cursor. The check allows for the
				// leading "\n" (start - 1) and for earlier wrapped rows (cursorAdjustement).
				if (getCurrentLineNum() > 0 && ((start - 1) > (getCursorPos() + cursorAdjustement) || (end - 1) > (getCursorPos() + cursorAdjustement))
						|| (getCurrentLineNum() == 0 && (start > getCursorPos() || end > getCursorPos()))) {
					composingBeyondCursor = true;
				} else {
					composingBeyondCursor = false;
				}

				if (start < 0) {
					start = 0;
				}
				if (end < 0) {
					end = 0;
				}
				// first register the pending edit, if there is one
				if (this.lastAction != null) {
					addCommand(lastAction);
					lastAction = null;
				}
				composingStart = start;
				composingEnd = end;
				// Keeps composingStart <= composingEnd when the input method gives the ends
				// reversed.
				if (end < start) {
					composingStart = end;
					composingEnd = start;
				}

				// one extra position for the leading "\n"
				if (!AppSettings.getInstance().lineWrap && composingEnd > lines.get(getCurrentLineNum()).length() + 1) {
					composingEnd = lines.get(getCurrentLineNum()).length() + 1;
				}
				// An empty region means commitText will not record a removal.
				if (start == end) {
					firstEdit = false;
				} else {
					firstEdit = true;
				}
				endBatchEdit();
				// A region covering only the leading "\n" with the cursor at column 0 is handled
				// as a backspace that joins this line to the previous one.
				if (getCurrentLineNum() > 0 && composingStart == 0 && composingEnd == 1
						&& getCursorPos() == 0) {
					// Between wrapped rows of one logical line there is no real line break, so
					// nothing is removed.
					if (AppSettings.getInstance().lineWrap && lineNumbers.get(getCurrentLineNum() - 1).intValue() == lineNumbers.get(getCurrentLineNum()).intValue()) {
						return true;
					}
					EditAction removeCommand = new BackspaceEdit(getCurrentLineNum(), composingStart, composingEnd);
					removeCommand.apply();
					addCommand(removeCommand);
				} else {
					return true;
				}
			}
			resetComposition();
			updateCursor();
			return true;
		}
	}
}

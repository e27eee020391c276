/*
 * Base of undo history entries: subclasses supply redo and undo, and apply simply calls redo, so
 * the first application and a repeat run the same code unless apply is overridden.
 */
package edit;

/**
 * One entry of the editor's undo history. apply() makes the edit the first time, redo() makes it
 * again, undo() reverts it. Entries added together share groupId and are undone together.
 */
public abstract class EditAction {
	/**
	 * Stays 0 unless the code creating the entry assigns it.
	 */
	public int groupId;

	// where the edit is made (row and column)
	protected int line, pos;
	protected int startLine, startPos, endLine, endPos;
	// cursor after the edit
	protected int newLine, newPos;
	// range of inserted text that undo removes again
	protected int undoLine, undoPos, undoEndLine, undoEndPos;
	// position (logical line and offset in it when wrapped) where undo puts removed text back
	protected int absLine, absPos, absEndLine, absEndPos;

	public void apply() {
		redo();
	}

	public abstract void redo();

	public abstract void undo();
}

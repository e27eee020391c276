/*
 * Holds one span's position, colour and token type as a plain mutable record; colour and token
 * type are fixed at construction, while start, end, parent and the highlight flag can be changed
 * later through setters.
 */
package com.seldaria.anwriter.editview;

/**
 * A coloured span of text. In SyntaxEditText.blocks it is one part of a token, from start offset
 * to end offset in the text, with parent linking the begin and end parts of the same token; while
 * a row is drawn it is a segment of that row from start to end column (inclusive).
 */
public class EditRecord {
	private int start;
	private int end;
	private int color;
	private int tokenType;
	/**
	 * May be given at construction or replaced later through setParent; nothing here checks what
	 * it points to.
	 */
	private EditRecord parent;
	/**
	 * False until setHighlighted is called, because the constructor leaves it at its default.
	 */
	private boolean highlighted;

	public EditRecord(int start, int end, int color, EditRecord parent, int tokenType) {
		this.start = start;
		this.end = end;
		this.color = color;
		this.parent = parent;
		this.tokenType = tokenType;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getColor() {
		return color;
	}

	public int getTokenType() {
		return tokenType;
	}

	public EditRecord getParent() {
		return parent;
	}

	public void setParent(EditRecord parent) {
		this.parent = parent;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}

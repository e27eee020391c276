/*
 * Records a word's position twice, in tab-expanded segment columns and in row columns. The
 * constructor sets only the first pair, so beginPos, endPos and state stay 0 until a caller fills
 * them.
 */
package syntax;

/**
 * A word found in a drawn row segment for spell checking.
 */
public class TokenMatch {
	public String value;
	// columns in the segment text with tabs expanded
	public int startColumn;
	public int endColumn;
	// columns in the row text
	public int beginPos;
	public int endPos;
	// 1 known word, 2 word not in the dictionary
	public int state;

	public TokenMatch(String value, int startColumn, int endColumn) {
		this.value = value;
		this.startColumn = startColumn;
		this.endColumn = endColumn;
	}
}

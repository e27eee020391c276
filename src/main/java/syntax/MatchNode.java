/*
 * Plain node for a match tree: label, text to insert, leaf and expanded flags, version, position,
 * child and inner names as string arrays, and a Rule reference. toString leaves out the flags,
 * version and rule.
 */
package syntax;

import java.util.Arrays;

public class MatchNode {

	public String label;
	public String insertText;
	public boolean isLeaf;
	public int version;
	public int position;
	public boolean expanded = false;
	public String[] children;
	public String[] inners;

	public Rule rule;


	@Override
	public String toString() {
		return "\nlab:"+label+" insText:"+insertText
				+" pos:"+position
				+"\nchilds:"+Arrays.toString(children)
				+" inners:"+Arrays.toString(inners);
	}
}

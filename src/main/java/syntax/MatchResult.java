/*
 * Holds one pattern match as public, mutable fields that the constructor fills in directly, with
 * no checks on the range or the rule.
 */
package syntax;

/**
 * One match of a rule's start or end pattern: its range in the text, the text of group 1 (or "")
 * and the rule that matched.
 */
public class MatchResult {
	public int start;
	public int end;
	public String value;
	public MatchRule rule;

	public MatchResult(int start, int end, String value, MatchRule rule) {
		this.start = start;
		this.end = end;
		this.value = value;
		this.rule = rule;
	}
}

/*
 * Holds a named rule: id, level, an enabled flag and a regex compiled once with default flags, so
 * unlike MatchRule it is case-sensitive and its dot does not match line breaks. It also keeps a
 * list of MatchNode elements that starts empty.
 */
package syntax;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Rule {
	public String id;

	public boolean enabled = true;
	public String level;
	public String regex;
	public ArrayList<MatchNode> elements;
	public Pattern pattern;

	public Rule(String id, String level, String regex, boolean enabled) {
		super();
		this.id = id;
		this.level = level;
		this.regex = regex;
		this.enabled = enabled;
		this.elements = new ArrayList<>();
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public String toString() {
		return "id:"+id+" level:"+level+" re:"+regex+"\nelements:"+elements;
	}
}

/*
 * Describes a forced-completion entry: symbol, source, pair, text, level and begin and end
 * exclusion strings, plus a regex compiled once in the constructor and a matcher that callers
 * reuse.
 */
package syntax;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Completion {
	
	public String symbol;
	public String regex;
	public String source;
	public String pair;
	public String text;
	public String level;
	public String excludeBegin;
	public String excludeEnd;
	
	public Matcher matcher;
	private Pattern pattern;

	public Completion(String symbol, String regex, String source, String pair,
			String text, String level, String exBegin, String exEnd) {
		super();
		this.symbol = symbol;
		this.regex = regex;
		this.source = source;
		this.pair = pair;
		this.text = text;
		this.level = level;
		// DOTALL lets the dot match line breaks, and CASE_INSENSITIVE makes letters match in
		// either case; an invalid regex throws PatternSyntaxException from the constructor.
		this.pattern = Pattern.compile(regex,Pattern.DOTALL
				|Pattern.CASE_INSENSITIVE);
		// The matcher starts bound to an empty string, so it matches nothing useful until it is
		// reset onto real text.
		this.matcher = pattern.matcher("");
		this.excludeBegin = exBegin;
		this.excludeEnd = exEnd;
	}

	@Override
	public String toString() {
		return "force completion: symbol:"+symbol+" re:"+regex+"\n source:"+source+" pair:"+pair+" text:"+text+"exB:"+excludeBegin+"exE:"+excludeEnd;
	}
	
	
}

/*
 * Pairs a start regex and an end regex, each compiled with DOTALL and CASE_INSENSITIVE and bound
 * to a reusable Matcher, with an ordered list of child rules. resetInput must point both matchers
 * at the source text before findEnd, matchRegion or findBestChild search it, because the matchers
 * start on an empty string. findBestChild asks each child for its earliest match in a region and
 * stops once a greedy match is accepted. lastMatch lets a single-line rule skip regions that end
 * before its previous match began.
 */
package syntax;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.editor.ErrorLogger;

public class MatchRule
{
    public int order;
    public boolean showRepeats = false;
    public boolean multiline;
    public String name;
    public String terminateSymbols;
    public String pair;
    public int priority = 0;
    /**
     * Raised by a parent's findBestChild when this rule's greedy match is accepted; for the first
     * child, only in the leading-space case.
     */
    public int hits = 0;

    public Pattern startPattern;
    public Pattern endPattern;

    public boolean greedy;

    private ArrayList<MatchRule> childRules;
    private String startRegex;
    private Matcher startMatcher;
    private int tokenType;
    private Matcher endMatcher;
    public String endRegex;

    /**
     * The most recent successful matchRegion result, kept as a cutoff until a new match replaces
     * it or clearLastMatch drops it.
     */
    private MatchResult lastMatch;

    public MatchRule(String startRegex, String endRegex, String name, String pair, String terminateSymbols, int tokenType, boolean multiline, boolean greedy, boolean showRepeats)
    {
        super();
        this.startRegex = startRegex;
        this.endRegex = endRegex;
        this.multiline = multiline;
        this.showRepeats = showRepeats;
        this.greedy = greedy;
        this.name = name;
        this.pair = pair;
        this.terminateSymbols = terminateSymbols;
        this.childRules = new ArrayList<>();
        this.tokenType = tokenType;
        this.startPattern = Pattern.compile(this.startRegex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        this.startMatcher = startPattern.matcher("");
        this.endPattern = Pattern.compile(this.endRegex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        this.endMatcher = endPattern.matcher("");
    }

    public synchronized void addChild(MatchRule rule)
    {
        childRules.add(rule);
    }

    /**
     * find(int) resets the end matcher, so any region set earlier is ignored and the search runs
     * from start to the end of the input. The result's value is group 1 when the pattern has a
     * group, and that value can be null if the group did not take part; without a group the value
     * is empty. Returns null when no end match is found.
     */
    public synchronized MatchResult findEnd(String source, int start)
    {
        synchronized (endMatcher)
        {
            if (endMatcher.find(start))
            {
                if (endMatcher.groupCount() >= 1)
                {
                    return new MatchResult(endMatcher.start(), endMatcher.end(), endMatcher.group(1), this);
                }
                else
                {
                    return new MatchResult(endMatcher.start(), endMatcher.end(), "", this);
                }

            }
            else
            {
                // end not found
                return null;
            }
        }
    }

    /**
     * Finds the best matching child for region
     *
     * @param source source text
     * @param start  start region
     * @param end    end region
     * @return the best matching child result, or null if none matched
     */
    public synchronized MatchResult findBestChild(String source, int start, int end)
    {
        MatchResult resultChild = null;
        boolean greedyAccepted = false;
        if (childRules.size() > 0)
        {
            // The first child's match is the first candidate; a later child replaces it only by
            // starting at the same place or earlier.
            resultChild = childRules.get(0).matchRegion(source, start, end);
        }
 
        if (resultChild != null)
        {
            // Shrinks the search end to the candidate's end, so a later child can win only with a
            // match that also finishes by then.
            end = resultChild.end;
            // A greedy match that begins exactly at start is accepted at once, which skips the
            // loop below.
            greedyAccepted = (resultChild.rule.greedy && resultChild.start == start);
            // Also accepted: a greedy child starting within one char of start where source[start]
            // is a space, e.g. start=5, match at 6. At the end of the source there is no such char.
            if (resultChild.rule.greedy && resultChild.start - start < 2 && start < source.length() && source.charAt(start) == ' ')
            {
                // accept rule like [ \t\n\r][ \t\n\r]*
                greedyAccepted = true;
                childRules.get(0).hits++;
            }
        }
 
        // The loop stops as soon as a greedy match is accepted. Because the test uses <=, a later
        // child wins a tie on start position.
        for (int i = 1; (!greedyAccepted && i < childRules.size()); i++)
        {
            MatchRule rule = childRules.get(i);
            MatchResult newResult = rule.matchRegion(source, start, end);
            // Takes the new match when there is no candidate yet or when it starts no later than
            // the current one. For example, if the current match starts at 8, a new match at 8
            // wins but one at 9 does not.
            if ((resultChild == null) && (newResult != null) || (newResult != null) && newResult.start <= resultChild.start)
            {
                end = newResult.end;
                greedyAccepted = (newResult.rule.greedy && start == newResult.start);
                if (greedyAccepted || newResult.rule.greedy && newResult.start - start < 2 && start < source.length() && source.charAt(start) == ' ')
                {
                    // accept rule like [ \t\n\r][ \t\n\r]*
                    greedyAccepted = true;
                    childRules.get(i).hits++;
                }
                resultChild = newResult;
            }
        }
 
        if (resultChild != null)
        {
            // A multiline winner is matched again from start to the end of the source, dropping
            // the shrunk end, so its result can reach past the region given and may differ from
            // the earlier match.
            if (resultChild.rule.multiline)
            {
                resultChild = resultChild.rule.matchRegion(source, start, source.length());
            }
        }
        return resultChild;
    }

    public MatchResult matchRegion(String source, int start, int end)
    {
        // Only for single-line rules: a previous match that began after end skips the search. For
        // example, with lastMatch.start at 50 and end at 40, the method returns null without
        // searching. Multiline rules always search.
        if (lastMatch != null && !multiline && lastMatch.start > end)
        {
            return null;
        }
        try
        {
            // region throws IndexOutOfBoundsException when start or end lies outside the input or
            // start is past end; the handler logs it and treats it as no match.
            startMatcher.region(start, end);
        }
        catch (Exception e)
        {
            // The extra log entry is written only when the debug flag is on; Log.e below always
            // runs.
            if (com.seldaria.anwriter.EditorActivity.getDocumentManager().debugEnabled)
            {
                ErrorLogger.getInstance().log("Error:" + start + " " + end + startMatcher.toString() + "\n" + e.toString());
            }
            Log.e("anWriter", "Error:" + e + start + " " + end + " " + Arrays.toString(e.getStackTrace()));
            return null;
        }

        if (startMatcher.find())
        {
            MatchResult result;
            // When the start pattern has a capturing group that took part in the match, group 1
            // becomes the value; otherwise the value is an empty string.
            if (startMatcher.groupCount() >= 1 && startMatcher.group(1) != null)
            {
                result = new MatchResult(startMatcher.start(), startMatcher.end(), startMatcher.group(1), this);
            }
            else
            {
                result = new MatchResult(startMatcher.start(), startMatcher.end(), "", this);
            }
            // Stored before returning so the next call can use it as the cutoff.
            lastMatch = result;
            return result;
        }

        return null;
    }

    /**
     * Returns the internal list itself, so changes made through it change what findBestChild
     * searches.
     */
    public ArrayList<MatchRule> getChildRules()
    {
        return childRules;
    }

    public int getTokenType()
    {
        return tokenType;
    }

    /**
     * Needed before scanning text that restarts earlier; otherwise a single-line rule keeps
     * returning null for regions that end before the old match.
     */
    public void clearLastMatch()
    {
        lastMatch = null;
    }

    /**
     * Resetting also clears any region on both matchers; lastMatch is left unchanged.
     */
    public void resetInput(String newInput)
    {
        synchronized (startMatcher)
        {
            startMatcher.reset(newInput);
        }
        synchronized (endMatcher)
        {
            endMatcher.reset(newInput);
        }
    }

    @Override
    public String toString()
    {
        return "[\"" + startRegex + "\",\"" + endRegex + "\"," + tokenType + "]";
    }

}

/*
 * Rewrites the address text in a StringBuilder in place, replacing abbreviation keys with their
 * substitutions under one of eight positional modes fixed at construction. The constructor reads
 * "val"/"subst" pairs from config nodes and upper-cases both, so only upper-case text can match.
 * For SUFFIX it reverses each key, and it sorts all rules by key. apply finds word boundaries by
 * scanning for spaces and then calls replaceFrom, replaceBackward or replaceRange. These narrow a
 * contiguous index range of the sorted array through findStart, findEnd, findRuleByLength and
 * findRule. ALIAS keeps its rules but leaves the text unchanged.
 */
package prirotor.server.impl;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Contains Street Abbreviations for Streets to improve matching
 * and finding a probable address for a free text input.
 *  
 */
final class AddressAbbreviations
{
    /**
     * Indexed by the type constants below, so typeName(PREFIX) gives "prefix"; an index outside
     * 0..7 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] typeNames = new String[] {
        "prefix", "suffix",
        "part", "word", "firstword", "lastword", "alias", "nonfirstword"
    };
    
    public static String typeName (int i)
    {
        return typeNames[i];
    }

    
    // Rules are kept sorted by abbreviation so they can be searched by bisection.
    
    static final class Rule implements Comparable
    {
        /**
         * The key is the text to match, stored reversed for SUFFIX; the replacement goes in place
         * of the matched text as given.
         */
        public Rule (@NonNull String key, @NonNull String replacement)
        {
            this.key = key;
            this.replacement = replacement;
        }
        
        /**
         * Orders rules by plain String order of their keys, which is the order Arrays.sort
         * produces and the order findRule's bisection relies on; comparing with a non-Rule throws
         * ClassCastException.
         */
        @Override
        @SuppressWarnings("null")
        public final int compareTo (@NonNull Object o)
        {
            Rule rule = (Rule)o;
            return key.compareTo (rule.key);
        }
        
        final String key;
        final String replacement;
    }
    
    /**
     * Sorted by key after construction; searches only look at indexes below ruleCount.
     */
    private Rule[] rules;
    private int ruleCount;
    private final int type;
    
    // Constants for types for slightly different treatment
    public static final int PREFIX = 0;
    public static final int SUFFIX = 1;
    public static final int PART = 2;
    public static final int WORD = 3;
    public static final int FIRSTWORD = 4;
    public static final int LASTWORD = 5;
    public static final int ALIAS = 6;
    public static final int NON_FIRSTWORD = 7;
    
    /**
     * Edits sb in place and returns at once when there are no rules. A word boundary is a single
     * space; the scans skip the first and last character, so a leading or trailing space never
     * starts or ends a word. The loop bounds re-read sb.length() because replacements change the
     * length while scanning.
     */
    public final void apply (StringBuilder sb)
    {
        if (ruleCount == 0)
            return;
        
        int pos0;

        switch (type)
        {  
        // Tries a match at the start of the text and right after each space; replaceFrom rejects
        // matches that cover a whole word, so only the start of a longer word is replaced.
        case PREFIX:
            replaceFrom (sb, 0);
            for (int i = 1; i < sb.length () - 1; i++)
                if (sb.charAt (i) == ' ')
                    replaceFrom (sb, i + 1);
            break;
            
        // The last character before each space and the final character are word ends;
        // replaceBackward matches the reversed keys backward from there.
        case SUFFIX:
            for (int i = 1; i < sb.length () - 1; i++)
                if (sb.charAt (i) == ' ')
                    replaceBackward (sb, i - 1);
            replaceBackward (sb, sb.length () - 1);
            break;
            
        // Tries a match starting at every position, including inside words.
        case PART:
            for (int i = 0; i < sb.length (); i++)
                replaceFrom (sb, i);
            break;
            
        // pos0 marks the start of the current word, and a word is replaced only if it equals a key
        // exactly. For NON_FIRSTWORD the first space only clears firstWord, so the first word is
        // never replaced.
        case WORD:
        case NON_FIRSTWORD:
            pos0 = 0;
            boolean firstWord = true;
            for (int i = 1; i < sb.length () - 1; i++)
                if (sb.charAt (i) == ' ')
                {
                    if (type == NON_FIRSTWORD && firstWord)
                        firstWord = false;
                    else
                    {
                        int len = sb.length ();
                        boolean replaced = replaceRange (sb, pos0, i - pos0);
                        if (replaced)
                        {
                            // A substitution that begins with a space would leave a double space
                            // at the word start, so that space is dropped.
                            if (sb.charAt (pos0) == ' ')
                                sb.replace (pos0, pos0 + 1, "");
                            // Shifts i by the change in length so it points at the same space
                            // again; e.g. "STR X" with STR→STRASSE grows from 5 to 9 characters
                            // and i moves from 3 to 7.
                            i += sb.length () - len;
                        }
                    }
                    pos0 = i + 1;
                }
            // Check last word as well
            if (type != NON_FIRSTWORD || !firstWord)
            {
                // The text after the last space is a word too; for NON_FIRSTWORD with no space
                // seen, that word is the first word and stays unchanged.
                replaceRange (sb, pos0, sb.length () - pos0);
                if (sb.length () > pos0 && sb.charAt (pos0) == ' ')
                    sb.replace (pos0, pos0 + 1, "");
            }
            break;
            
        // Only the text before the first space is tried; text with no inner space is left
        // unchanged.
        case FIRSTWORD:
            for (int i = 1; i < sb.length () - 1; i++)
                if (sb.charAt (i) == ' ')
                {
                    replaceRange (sb, 0, i);
                    if (sb.length () > 0 && sb.charAt (0) == ' ')
                        sb.replace (0, 1, "");
                    break;
                }
            break;

        // Scans backward for the last inner space and tries the word after it; a trailing space in
        // the substitution is removed.
        case LASTWORD:
            for (int i = sb.length () - 2; i > 0; i--)
                if (sb.charAt (i) == ' ')
                {
                    replaceRange (sb, i + 1, sb.length () - i - 1);
                    if (sb.length () > 0 && sb.charAt (sb.length () - 1) == ' ')
                        sb.replace (sb.length () - 1, sb.length (), "");
                    break;
                }
            break;
            
        case AddressAbbreviations.ALIAS:
            // do nothing
            break;

        // Not reachable for objects built by the constructor, which throws for any other type.
        default:
            throw new Error ("Illegal type");
        }
    }

    
    /**
     * Replaces the longest key that matches the text starting at pos0. Each round extends the
     * length by one and keeps only rules whose character at len-1 equals the text's. Rules with a
     * common prefix are contiguous in sorted order, so the survivors stay one range. A key of
     * exactly that length is a full match. The search ends at the first length with no match.
     * Example with keys "ST","STR" and text "STR X": length 2 matches "ST", length 3 matches
     * "STR", and length 4 meets a space and stops. Returns whether sb was changed.
     */
    private boolean replaceFrom (@NonNull StringBuilder sb, int pos0)
    {
        int maxLen = sb.length () - pos0;
        
        int rule0, rule1;
        
        rule0 = 0;
        rule1 = ruleCount;
                
        int rule0prev = 0, rule1prev = 0, rule0new;
        int lenPrev = 0;
        Rule best = null;
        
        // rule0prev and rule1prev keep the range for the last length that matched; best keeps the
        // longest key that matched in full.
        for (int len = 1; len <= maxLen; len++, rule0prev = rule0new, rule1prev = rule1, 
             rule0 = rule0new, rule1 = rule1prev)
        {
            rule0new = findStart (sb, pos0, len, rule0, rule1);
            if (rule0new == -1)
                break;

            int r1 = findEnd (sb, pos0, len, rule0new, rule1);
            if (r1 == -1)
                // If rule0new is not -1, something is wrong!
                throw new Error ("Internal, getEnd should not return -1");
            rule1 = r1;
            Rule full = findRuleByLength (len, rule0new, rule1);
            if (full != null)
            {
                best = full;
                lenPrev = len;
            }
        }
        
        // For PREFIX a match that ends at the end of the text or at a space is a whole word and is
        // not replaced; for "STR X" this returns false, while PART would replace it.
        if (lenPrev > 0)
        {
            // Check for correct type
            if (type == PREFIX && (pos0 + lenPrev == sb.length () || 
                                   sb.charAt (pos0 + lenPrev) == ' '))
                return false;

            Rule rule = best;
            if (rule != null)
            {
                sb.replace (pos0, pos0 + lenPrev, rule.replacement);
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Matches reversed keys against the text read end-first from pos1, keeping the longest full
     * match. pos1 drops by 2 while len rises by 1, so pos1 + len - 1 moves back one character per
     * round. maxLen stops it at index 0.
     */
    private boolean replaceBackward (@NonNull StringBuilder sb, int pos1)
    {
        int maxLen = pos1 + 1;
        
        int rule0, rule1;
        
        rule0 = 0;
        rule1 = ruleCount;
                
        int rule0prev = 0, rule1prev = 0, rule0new;
        int lenPrev = 0, posBest = pos1;
        Rule best = null;
               
        for (int len = 1; len <= maxLen; len++, rule0prev = rule0new, rule1prev = rule1, 
             rule0 = rule0new, rule1 = rule1prev)
        {
            rule0new = findStart (sb, pos1, len, rule0, rule1);
            if (rule0new == -1)
                break;

            int r1 = findEnd (sb, pos1, len, rule0new, rule1);
            if (r1 == -1)
                // If rule0new is not -1, something is wrong!
                throw new Error ("Internal, getEnd should not return -1");
            rule1 = r1;
            pos1 -= 2;
            Rule full = findRuleByLength (len, rule0new, rule1);
            if (full != null)
            {
                best = full;
                lenPrev = len;
                posBest = pos1;
            }
        }

        // we have our abbreviation, find range
        if (lenPrev > 0)
        {
            // Check for correct type
            if (type == SUFFIX && (posBest + lenPrev + 1 == 0 ||
                                   sb.charAt (posBest + lenPrev + 1 - 1) == ' '))
                return false;
            
            Rule rule = best;
            if (rule != null)
            {
                sb.replace (posBest + lenPrev + 1, posBest + lenPrev + lenPrev + 1, 
                    rule.replacement);
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Replaces sb[pos0, pos0 + len) only when it equals a key exactly.
     */
    private boolean replaceRange (@NonNull StringBuilder sb, int pos0, int len)
    {
        Rule rule = findRule (sb, pos0, len, 0, ruleCount);
        if (rule != null)
        {
            sb.replace (pos0, pos0 + len, rule.replacement);
            return true;
        }
        return false;
    }
    
    /**
     * Bisects [r0, r1) until one rule is left, then checks that its key equals the text exactly. A
     * text that is a proper prefix of the middle key sorts before it. Example with keys
     * "AV","ST","STR" and text "ST": "STR" sends the search low (r1 = 2), then "ST" sends it high
     * (r0 = 1), and rule 1 matches. An empty range returns null.
     */
    @Nullable
    private Rule findRule (@NonNull StringBuilder sb, int pos0, int length, int r0, int r1)
    {
        while (r1 - r0 != 0)
        {
            if (r1 - r0 == 1)
            {
                boolean matched;
                String code = this.rules[r0].key;
                if (code.length () != length)
                    matched = false;
                else
                {
                    matched = true;
                    for (int j = 0; j < length; j++)
                        if (sb.charAt (pos0 + j) != code.charAt (j))
                        {
                            matched = false;
                            break;
                        }
                }
                if (matched)
                    return rules[r0];
                else
                    return null;
            }
            else
            {
                // Rounding up keeps m strictly between r0 and r1 when at least two rules remain,
                // so both branches shrink the range.
                int m = (r0 + r1 + 1) / 2;
                String code = this.rules[m].key;

                // Compare
                boolean result = false;

                // find first 'length' characters of code

                int minLen = Math.min (length, code.length ());
                boolean characterDifference = false;
                for (int i = 0; i < minLen; i++)
                {
                    if (sb.charAt (pos0 + i) != code.charAt (i))
                    {
                        // We have found a character difference
                        characterDifference = true;
                        result = sb.charAt (pos0 + i) < code.charAt (i);
                        break;
                    }
                }
                // If this is not the case, the shortest word is smaller and
                // to be placed earlier in search
                if (!characterDifference)
                    result = minLen < code.length ();

                if (result)
                {
                    // smaller, search lower interval
                    r1 = m;
                }
                else
                {
                    r0 = m;
                }
            }
        }
        // did not find it
        return null;
    }
    
    /**
     * Callers pass a range whose keys already agree with the text up to this length, so the first
     * key of exactly this length is a full match.
     */
    @Nullable
    private Rule findRuleByLength (int length, int r0, int r1)
    {
        for (int i = r0; i < r1; i++)
            if (rules[i].key.length () == length)
                return rules[i];
        return null;
    }
    
    /**
     * Returns the lowest index in [r0, r1) whose key is long enough and whose character at
     * length-1 equals the text's, or -1. It tests r0, searches the lower half recursively first,
     * then continues in the upper half. Only one character is compared because earlier rounds
     * already matched the characters before it.
     */
    private int findStart (@NonNull StringBuilder sb, int pos0, int length, int r0, int r1)
    {
        while (r1 - r0 != 0)
        {
            if ((rules[r0].key.length () >= length) && 
                (sb.charAt (pos0 + length - 1) == rules[r0].key.charAt (length - 1)))
                return r0;
            else if (r1  - r0  == 1)
                return -1;
            else
            {
                int mq = (r0 + r1) / 2; 
                int idx;
                if ((idx = findStart (sb, pos0, length, r0, mq)) != -1)
                    return idx;
                r0 = mq;
            }
        }
        return -1;
    }
    
    /**
     * Mirror of findStart: returns the exclusive end of the matching rules by testing r1 - 1 and
     * searching the upper half first, or -1 if none match.
     */
    private int findEnd (@NonNull StringBuilder sb, int pos0, int length, int r0, int r1)
    {
        while (r1 - r0 != 0)
        {
            if ((rules[r1 - 1].key.length () >= length) && 
                (sb.charAt (pos0 + length - 1) == rules[r1 - 1].key.charAt (length - 1)))
                return r1;
            else if (r1  - r0  == 1)
                return -1;
            else
            {
                int mq = (r0 + r1) / 2; 
                int idx;
                if ((idx = findEnd (sb, pos0, length, mq, r1)) != -1)
                    return idx;
                r1 = mq;
            }
        }
        return -1;
    }
    
    
    /**
     * Builds one rule per config node and throws Exception for an unknown type. Because the array
     * is sized to nodes.length and filled exactly, Arrays.sort sees no empty slots.
     */
    public AddressAbbreviations (@NonNull ConfigNode[] nodes, int type) throws Exception
    {
        this.type = type;
        rules = new Rule[nodes.length];
        ruleCount = 0;

        switch (type)
        {
        case PREFIX:
        case PART:
        case WORD:
        case FIRSTWORD:
        case NON_FIRSTWORD:
        case LASTWORD:
        case ALIAS:
            // len is declared under the first case labels; the SUFFIX branch shares the switch
            // scope and assigns it before use.
            int len = nodes.length;
            for (int i = 0; i < len; i++)
            {
                ConfigNode node = nodes[i];
                addRule (new Rule (node.getValue ("val").toUpperCase (),
                                   node.getValue ("subst").toUpperCase ()));
            }
            break;
            
        case SUFFIX:
            // One builder is reused per node to reverse each key, so replaceBackward can compare
            // key characters in the order it reads the text backward.
            StringBuilder sb = new StringBuilder ();
            len = nodes.length;
            for (int i = 0; i < len; i++)
            {
                ConfigNode node = nodes[i];
                String val = node.getValue ("val").toUpperCase ();
                sb.setLength (0);
                sb.append (val);
                sb.reverse ();
                addRule (new Rule (sb.toString (),
                                   node.getValue ("subst").toUpperCase ()));
            }
            break;
            
        default:
            throw new Exception ("Illegal type");
        }
        // The rules must be in alphabetical order for the searches
        Arrays.sort (rules);
    }

    /**
     * Appends a rule and grows the array when it is full, to (3 * ruleCount) / 2 + 4 slots; e.g.
     * 10 becomes 19.
     */
    private void addRule (@NonNull Rule rule)
    {
        if (ruleCount == rules.length)
        {
            int newSize = (3 * ruleCount) / 2 + 4;
            if (newSize > rules.length)
            {
                Rule[] newRules = new Rule[newSize];
                if (ruleCount > 0)
                    System.arraycopy (rules, 0, newRules, 0, newSize > ruleCount ? ruleCount : newSize);
                rules = newRules;
            }
        }
        
        rules[ruleCount] = rule;
        ruleCount++;
    }
    
}

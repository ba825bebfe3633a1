/*
 * Scores how well address items and their parent chains match a search. similarity compares two
 * names. scoreItem adds an item's score to scores drawn from its ancestors and stores the result
 * in item.matchScore, lowered by query levels left unmatched. countUncovered and scoreOverlap are
 * shared helpers. countMatches repeats the level arithmetic without touching any score.
 */
package prirotor.server.impl;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

public final class RankCalculator
{
private static final Logger logger = Logger.getLogger("prirotor.server.geocodemodule.RankCalculator");

/**
 * Fuzzy similarity of two strings; 1.0 for equal strings.
 * Mismatches on digits and differing lengths cost extra.
 */
public static float similarity(@NonNull String s1, @NonNull String s2, @NonNull SearchSettings search)
{
    if (s1.equals(s2))
        return 1.0f;
    final int M = s1.length();
    final int N = s2.length();
    final int min = Math.min(M, N);
    if (min == 0)
        return 0.0f;
    float weight = 0;
    float digitPenalty = 0;
    int i = 0;
    int j = 0;
    // j is the offset into s2. On a mismatch the loop tries skipping one character in either
    // string. For "AB" against "AXB", the B/X mismatch adds 1, skipping X sets j to 1, and the
    // result is (3-1)/3, about 0.667. For "12" against "13", the mismatch also adds a 0.4 digit
    // penalty, giving (3-1.4)/3, about 0.533.
    while (i < M && i + j < N)
    {
        if (s1.charAt(i) != s2.charAt(i + j))
        {
            weight += 1;
            if (Character.isDigit(s1.charAt(i)) || Character.isDigit(s2.charAt(i + j)))
                digitPenalty += 0.4f;
            if (i + 1 < M && s1.charAt(i + 1) == s2.charAt(i + j))
            { --j; ++i; }
            else if (i + j + 1 < N && s1.charAt(i) == s2.charAt(i + j + 1))
            { ++j; }
        }
        ++i;
    }
    // alignedLength is s2's length after the skips. Each extra character in s2 costs 0.1, and each
    // extra character in s1 costs 0.5.
    final int alignedLength = N - j;
    weight += digitPenalty;
    if (alignedLength > M)
    {
        weight += (alignedLength - M) * 0.1f;
        if (Character.isDigit(s2.charAt(i + j)))
            weight += 0.4f;
    }
    else if (M > alignedLength)
    {
        weight += (M - alignedLength) * 0.5f;
        if (Character.isDigit(s1.charAt(i)))
            weight += 0.4f;
    }
    // The divisor is at least 3, so one mismatch in a two-letter pair gives (3-1)/3 instead of 0.
    // A weight larger than the divisor makes the result negative.
    final int maxScore = Math.max(3, min);
    return 1 * (maxScore - weight) / (float)maxScore;
}

/**
 * Items scoring below half the threshold get matchScore 0. Otherwise matchScore is the summed
 * score divided by containerCount, times 1 - diff/(mod*uncovered). With a summed score of 1.8, two
 * containers, three uncovered levels, diff 1 and mod 1.3, this gives 0.9*(1-1/3.9), about 0.669.
 * Every branch returns item.getRank().
 */
public static float scoreItem(@NonNull AddressItem item, @NonNull SearchSettings search)
{
    if (item.getScore() < (0.5 * search.getThreshold()))
    {
        item.matchScore = 0f;
        return item.getRank();
    }
    final boolean[] usedLevels = new boolean[search.itemCount];
    final int uncoveredLevelCount = countUncovered(item, usedLevels);
    float score = item.score;
    int containerCount = 1;
    AddressItem current = item.parent;
    while (current != null)
    {
        float mc = scoreOverlap(item, current);
        if (current.featureType == null || !usedLevels[current.featureType.level])
        {
            if (mc > 0.1)
                ++containerCount;
            // A negative overlap marks a repeated feature type. Its absolute value is added to the
            // score, but being below 0.1 it never counts as a container.
            if (mc < 0)
                mc = -mc;
            score += mc;
        }
        current = current.parent;
    }
    float mod = 1.3f;
    final int diff = uncoveredLevelCount - containerCount;
    if (item.typeId == 4110 && diff == 1 && item.featureType != null)
    {
        if (item.featureType.prefix != null)
            item.matchScore = score / containerCount
                * (1f - diff / (((search.strict) ? 2.0f : 50.0f) * uncoveredLevelCount));
        else
            item.matchScore = score / containerCount
                * (1f - diff / (((search.wordBased) ? 2.5f : 1.3f) * uncoveredLevelCount));
        return item.getRank();
    }
    if (diff >= containerCount && containerCount > 1)
        mod = 1f;
    item.matchScore = score / containerCount * (1f - diff / (mod * uncoveredLevelCount));
    return item.getRank();
}

/**
 * Clears usedLevels first. Then, for each item in the chain, marks the levels from
 * featureType.level+1 through level+mode. Returns itemCount minus the levels marked. A chain
 * longer than 50 parent steps is treated as a loop and throws.
 */
private static int countUncovered(@NonNull AddressItem item, @NonNull boolean[] usedLevels)
{
    for (int i = 0; i < usedLevels.length; ++i)
        usedLevels[i] = false;
    int count = usedLevels.length;
    AddressItem current = item;
    for (int failsafe = 0; current != null; )
    {
        if (current.featureType != null)
        {
            final int rb = current.featureType.level + current.mode + 1;
            for (int i = current.featureType.level + 1; i < rb; ++i)
                if (!usedLevels[i])
                {
                    usedLevels[i] = true;
                    --count;
                }
        }
        current = current.parent;
        if (++failsafe > 50)
        {
            logger.error("Loop in address item chain, partition="
                + item.partition.name + " id=" + item.id + " aliasId=" + item.aliasId);
            throw new RuntimeException("Internal Error, loop in address item chain.");
        }
    }
    return count;
}

/**
 * Walks item's parent chain up to other, not including it. Returns 0 in three cases: other scores
 * at most 0.1, item itself repeats other's feature type, or item's parent repeats it while item
 * has none. If a node in between repeats it, the result is negative: other 0.9 and repeat 0.7 give
 * -(0.90009-0.7) = -0.20009. Otherwise the result is other.score.
 */
private static float scoreOverlap(@NonNull AddressItem item, @NonNull AddressItem other)
{
    if (other.score <= 0.1f)
        return 0f;
    float maxScore = 0f;
    AddressItem current = item;
    while (current != other)
    {
        if (current.featureType != null && current.featureType == other.featureType && current.score > 0.1f)
        {
            if (current == item)
                return 0f;
            if (current == item.parent && item.featureType == null)
                return 0f;
            maxScore = current.score;
        }
        current = current.parent;
    }
    if (maxScore > 0)
        return -(Math.max(other.score, maxScore) * 1.0001f - maxScore);
    return other.score;
}

/**
 * Returns the same uncovered-minus-containers difference that scoreItem uses, without the
 * low-score shortcut and without changing the item.
 */
public static int countMatches(@NonNull AddressItem item, @NonNull SearchSettings query)
{
    final boolean[] usedLevels = new boolean[query.itemCount];
    final int uncoveredLevelCount = countUncovered(item, usedLevels);
    int containerCount = 1;
    AddressItem current = item.parent;
    while (current != null)
    {
        final float mc = scoreOverlap(item, current);
        if (current.featureType == null || !usedLevels[current.featureType.level])
            if (mc > 0.1)
                ++containerCount;
        current = current.parent;
    }
    return uncoveredLevelCount - containerCount;
}
}

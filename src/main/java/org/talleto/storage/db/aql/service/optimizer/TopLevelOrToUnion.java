/*
 * Splits a query's element list into sub-queries, using a string whose character offsets line up
 * with element indices, since regex match offsets are used directly as subList bounds. The first
 * bracketed p/k/v group fixes the starting nesting depth and start position. A leading K/V group
 * supplies static elements that are copied to the front of every sub-query. Each group that leaves
 * one open parenthesis and is followed by 'o' closes a sub-query for putSubQuery, and
 * cleanupElements then cuts the consumed ranges. Instance fields carry this state across calls, so
 * one instance handles one query at a time.
 */
package org.talleto.storage.db.aql.service.optimizer;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.talleto.aql.result.rows.AqlRowResult;
import org.talleto.storage.db.aql.sql.builder.query.aql.AqlQuery;
import org.talleto.storage.db.aql.sql.builder.query.aql.AqlQueryElement;
import org.talleto.storage.db.aql.sql.builder.query.aql.CloseParenthesisAqlElement;
import org.springframework.util.StringUtils;

public class TopLevelOrToUnion extends OptimizationStrategy {

    private static final Pattern pattern = Pattern.compile("\\(+[pkv]([^)]+)\\)+");

    private static final Pattern patternPrefix = Pattern.compile("^\\(+[KV]([^)]*)\\)+");

    private final List<Pair<Integer, Integer>> indices = new ArrayList<>();

    private int openParenthesisNum = -1;

    private int unionStartIndex = -1;

    private boolean foundFirst = false;

    @Override
    public <T extends AqlRowResult> void optimize(final AqlQuery<T> aqlQuery, String transformation) {
        if (shouldSkipOptimization(aqlQuery)) {
            return;
        }

        Matcher matcher = pattern.matcher(transformation);
        Matcher matcherPrefix = patternPrefix.matcher(transformation);

        List<AqlQueryElement> staticElems = List.of();
        if (matcher.find()) {
            staticElems = initStaticElems(aqlQuery, matcher, matcherPrefix);
        } else {
            resetDataMembers();
        }

        matcher.reset(transformation);

        while (matcher.find()) {
            String group = matcher.group();
            int end = matcher.end();

            if (shouldCreateSubQuery(transformation, group, end)) {
                createSubQuery(aqlQuery, staticElems, end);
            }
        }

        cleanupElements(aqlQuery);
    }

    private <T extends AqlRowResult> void createSubQuery(AqlQuery<T> aqlQuery, List<AqlQueryElement> staticElems, int end) {
        List<AqlQueryElement> elems = new ArrayList<>(staticElems);

        if (foundFirst) {
            foundFirst = false;
            // The first sub-query skips the element at the first group's start offset.
            createSublist(aqlQuery, unionStartIndex + 1, end, elems);
        } else {
            createSublist(aqlQuery, unionStartIndex, end, elems);
        }

        if (!staticElems.isEmpty()) {
            elems.add(new CloseParenthesisAqlElement());
        }

        // The next sub-query starts after the element at end, the one matched as 'o'.
        unionStartIndex = end + 1;
        aqlQuery.putSubQuery(elems);
    }

    @Nonnull
    private <T extends AqlRowResult> List<AqlQueryElement> initStaticElems(AqlQuery<T> aqlQuery, Matcher matcher, Matcher matcherPrefix) {
        List<AqlQueryElement> staticElems = getStaticQueryElems(aqlQuery, matcherPrefix, matcherPrefix.find());
        String group = matcher.group();
        foundFirst = true;
        unionStartIndex = matcher.start();
        openParenthesisNum = StringUtils.countOccurrencesOf(group, "(");
        return staticElems;
    }

    private void resetDataMembers() {
        // no match found in transformation so initiate these params
        openParenthesisNum = -1;
        unionStartIndex = -1;
        foundFirst = false;
    }

    @Nonnull
    private <T extends AqlRowResult> List<AqlQueryElement> getStaticQueryElems(AqlQuery<T> aqlQuery, Matcher matcherPrefix, boolean prefixExists) {
        // Static elements run from the prefix start to two elements past its end, exclusive.
        return prefixExists ? new ArrayList<>(aqlQuery.getAqlElements().subList(matcherPrefix.start(), matcherPrefix.end() + 2)) : List.of();
    }

    private boolean shouldCreateSubQuery(String transformation, String group, int end) {
        // Example: with openParenthesisNum 2, a group "(pab)" has one ')' and gives 2-1 = 1, so a
        // sub-query is cut if the next character is 'o'.
        return openParenthesisNum - StringUtils.countOccurrencesOf(group, ")") == 1 && transformation.charAt(end) == 'o';
    }

    private <T extends AqlRowResult> void createSublist(AqlQuery<T> aqlQuery, int start, int end, List<AqlQueryElement> elems) {
        elems.addAll(aqlQuery.getAqlElements().subList(start, end));
        // Each range is prepended so cleanupElements clears ranges from last to first. For
        // example, (1,5) and (6,9) are stored as (6,9),(1,5), which keeps the earlier offsets
        // valid. The range ends at end+1, so the element after the group is removed as well.
        indices.add(0, Pair.of(start, end + 1));
    }

    private <T extends AqlRowResult> void cleanupElements(AqlQuery<T> aqlQuery) {
        for (Pair<Integer, Integer> subList : indices) {
            aqlQuery.getAqlElements().subList(subList.getLeft(), subList.getRight()).clear();
        }
        indices.clear();
    }
}

package org.talleto.storage.db.aql.stats;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.aql.model.AqlQueryTemplate;
import org.talleto.aql.model.AqlValue;
import org.talleto.aql.model.AqlVariableTypeEnum;
import org.talleto.aql.result.rows.AqlRowResult;
import org.talleto.storage.db.aql.sql.builder.query.aql.AqlQuery;
import org.talleto.storage.db.aql.sql.builder.query.aql.AqlQueryElement;
import org.talleto.storage.db.aql.sql.builder.query.aql.Criterion;

/**
 * Converts an executed {@link AqlQuery} into a normalized template plus its checksum.
 * <p>
 * Template = the AQL query string with every value replaced by a neutral placeholder:
 * <ul>
 *   <li>{@code integer}, {@code longInt}, {@code date} → {@code 0}</li>
 *   <li>{@code itemType} → {@code any}</li>
 *   <li>{@code string} → AQL wildcard preserved, literal characters collapsed to a single
 *       placeholder; adjacent literals merge into one placeholder so {@code "a*b"} and
 *       {@code "x*y"} share a template, while a literal split by a wildcard becomes two
 *       placeholders (e.g. {@code *foo*bar*} → {@code *_*_*})</li>
 * </ul>
 * SOLID-S: belongs to the stats package only; the AQL model itself stays clean.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AqlQueryTemplateBuilder {

    static final char LITERAL_PLACEHOLDER = '_';
    static final String NUMERIC_PLACEHOLDER = "0";
    static final String ITEM_TYPE_PLACEHOLDER = "any";

    public static AqlQueryTemplate build(AqlQuery<? extends AqlRowResult> aqlQuery) {
        if (aqlQuery == null) {
            return null;
        }
        // AqlValue is mutable and Criterion.toNative() reads it at call time; snapshot, swap, toNative(), restore.
        List<ValueSnapshot> snapshots = swapValuesToTemplate(aqlQuery);
        // While build runs, the query's AqlValue objects hold placeholders; the finally block puts
        // the real values back even if toNative throws.
        try {
            String template = aqlQuery.toNative();
            String checksum = checksum(template);
            return new AqlQueryTemplate(template, checksum);
        } finally {
            restoreValues(snapshots);
        }
    }

    /**
     * Replaces literal characters in {@code value} with one {@link #LITERAL_PLACEHOLDER}, keeping AQL
     * wildcards ({@code *} / {@code ?}) at their original positions. Adjacent literals merge into a
     * single placeholder so {@code "a*b"} and {@code "x*y"} produce the same template; literals split
     * by a wildcard become separate placeholders. A literal already at {@code LITERAL_PLACEHOLDER}
     * passes through unchanged - ordinary characters do not collide with AQL wildcards.
     */
    static String normalizeLiteral(String value) {
        // null and "" are returned unchanged.
        if (value == null || value.isEmpty()) {
            return value;
        }
        StringBuilder out = new StringBuilder(value.length());
        // True while inside a literal run, so each run emits exactly one placeholder: "*foo*bar*"
        // gives "*_*_*" and "abc" gives "_".
        boolean inLiteralRun = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*' || c == '?') {
                out.append(c);
                inLiteralRun = false;
            } else if (!inLiteralRun) {
                out.append(LITERAL_PLACEHOLDER);
                inLiteralRun = true;
            }
        }
        return out.toString();
    }

    static String checksum(String template) {
        // Hex of the 32-bit String.hashCode. Different templates can share a checksum and are then
        // aggregated under whichever template arrived first.
        return Integer.toHexString(template.hashCode());
    }

    private static List<ValueSnapshot> swapValuesToTemplate(AqlQuery<? extends AqlRowResult> aqlQuery) {
        List<ValueSnapshot> snapshots = new ArrayList<>();
        for (AqlQueryElement element : aqlQuery.getElementsForNative()) {
            // Only a Criterion whose second variable is an AqlValue is rewritten; every other
            // element reaches the template unchanged.
            if (element instanceof Criterion criterion && criterion.getVariable2() instanceof AqlValue aqlValue) {
                String original = aqlValue.getValue();
                // The original is saved before setValue, so restoreValues can undo every swap made
                // before a failure.
                snapshots.add(new ValueSnapshot(aqlValue, original));
                aqlValue.setValue(placeholderFor(aqlValue.getValueType(), original));
            }
        }
        return snapshots;
    }

    private static String placeholderFor(AqlVariableTypeEnum type, String original) {
        // A null value stays null for every type.
        if (original == null) {
            return null;
        }
        // Exhaustive switch - an AqlVariableTypeEnum constant added without a matching case here fails
        // compilation (or throws MatchException at runtime), so raw values never silently leak into the template.
        return switch (type) {
            case string -> normalizeLiteral(original);
            // All numeric and date values collapse to one placeholder, e.g. any date becomes 0.
            case integer, longInt, date -> NUMERIC_PLACEHOLDER;
            case itemType -> ITEM_TYPE_PLACEHOLDER;
        };
    }

    private static void restoreValues(List<ValueSnapshot> snapshots) {
        for (ValueSnapshot snapshot : snapshots) {
            snapshot.value.setValue(snapshot.original);
        }
    }

    private record ValueSnapshot(AqlValue value, String original) {
    }
}

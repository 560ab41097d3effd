/*
 * Runs NuGet V2 and V3 package searches directly against the nodes, node_props and stats tables
 * and turns the hits into PackageArtifact objects. Each public search builds a node query: V2 from
 * a keyword plus a caller-chosen ORDER BY, V3 from either a keyword or field:value filters.
 * getSearchResult then streams that query's rows into the caller's NugetAccumulatingFilter, which
 * decides which node ids survive and reports a count. The surviving ids are re-queried in chunks
 * for all their properties. PropsAccumulator groups those properties per node, and they are copied
 * in the filter's id order into a LinkedHashMap and mapped to artifacts. The filter keeps state
 * across rows, so each search call needs its own filter instance.
 */
package org.talleto.storage.db.fs.dao;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.search.nuget.NugetSearchParams;
import com.jfrog.ph.acl.model.search.nuget.NugetSearchResult;
import com.jfrog.ph.acl.model.search.nuget.filter.NugetAccumulatingFilter;
import com.jfrog.ph.acl.model.search.nuget.orderby.NugetOrderBy;
import com.jfrog.ph.acl.model.search.nuget.orderby.NugetOrderByColumn;
import com.jfrog.ph.acl.model.search.nuget.orderby.NugetSortOrder;
import com.jfrog.ph.acl.service.PackageNugetSearch;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talleto.common.ConstantValues;
import org.talleto.common.repo.PackageType;
import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.fs.entity.NodeProperty;
import org.talleto.storage.db.util.ArtifactoryDbUtils;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.jfrog.storage.QueryControls;
import org.jfrog.storage.util.DbUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. The JDBC helper goes to BaseDao, which exposes it as jdbcHelper.
 * DbService is only asked for the database type, to decide whether to set a streaming fetch size.
 */
@Slf4j
@Repository
public class PackageNugetSearchDaoImpl extends BaseDao implements PackageNugetSearch {

    /**
     * Fallback sort used by toSql when the caller gives no usable ORDER BY entry.
     */
    static final NugetOrderByColumn DEFAULT_ORDER_BY_COLUMN = NugetOrderByColumn.ID;
    static final NugetSortOrder DEFAULT_ORDER_BY_ORDER = NugetSortOrder.ASC;
    /**
     * Columns kept out of the SQL ORDER BY. toSql silently drops any entry on these, so VERSION
     * ordering never reaches the database.
     */
    private static final Set<NugetOrderByColumn> NON_SUPPORTED_SQL_COLUMNS = Set.of(NugetOrderByColumn.VERSION);
    private final DbService dbService;

    /**
     * Column aliases selected by the node queries. The extract lists read rows by these names, so
     * an alias renamed in one place must be renamed in the other, or getString fails with an
     * SQLException.
     */
    private static final String PKG_NAME_COLUMN = "pkg_name";
    private static final String PKG_VERSION_COLUMN = "pkg_version";
    private static final String PKG_TITLE_COLUMN = "pkg_title";
    private static final String PKG_TAGS_COLUMN = "pkg_tags";
    private static final String PKG_AUTHORS_COLUMN = "pkg_authors";
    private static final String PKG_CREATED_COLUMN = "pkg_created";
    private static final String PKG_DOWNLOADS_COLUMN = "pkg_downloads";
    private static final String PKG_RAW_VERSION_COLUMN = "pkg_raw_version";
    private static final String PKG_NODE_PATH_COLUMN = "node_path";
    private static final String PROP_VALUE_PLACE_HOLDER = "PROP_VALUE_PLACE_HOLDER";
    private static final String PROP_KEY_PLACE_HOLDER = "PROP_KEY_PLACE_HOLDER";
    private static final String QUERY_PLACE_HOLDER = "QUERY_PLACE_HOLDER";
    private static final String ORDER_BY_COLUMN = "#orderBy";
    /**
     * Map key that parseQ uses for a plain search term without any colon. Its presence switches V3
     * search to the keyword query instead of field filters.
     */
    static final String QUERY_KEYWORD = "keyWord";

    /**
     * V2 property query: one row per property of each node whose id is in the list that replaces
     * #. The node's download count, size and timestamps are repeated on every row under aliases
     * that match V2_ADDITIONAL_PROPS. The inner join means a node without any property yields no
     * row at all.
     */
    private static final String V2_PROPS_QUERY = """
            SELECT
                 np.prop_id, n.node_id, np.prop_key, np.prop_value, s.download_count as downloadCount,
                 n.bin_length as binarySize, n.created as published, n.updated as lastUpdated
            FROM nodes n
                     join node_props np on np.node_id=n.node_id
                     left join stats s on s.node_id=n.node_id
            where n.node_id in (#)
            """;
    /**
     * Names read from each row by PropsAccumulator and added as extra properties; each must equal
     * a column alias in V2_PROPS_QUERY.
     */
    private static final List<String> V2_ADDITIONAL_PROPS = List.of("downloadCount", "binarySize", "published", "lastUpdated");
    /**
     * V3 property query. It needs no nodes join because only the download count is added, and the
     * left join keeps the properties of nodes that have no stats row; their download count then
     * comes back NULL.
     */
    private static final String V3_PROPS_QUERY = """
            SELECT
                 np.prop_id, np.node_id, np.prop_key, np.prop_value, s.download_count as downloadCount
            FROM node_props np
                     left join stats s on s.node_id=np.node_id
            where np.node_id in (#)
            """;
    private static final List<String> V3_ADDITIONAL_PROPS = List.of("downloadCount");

    /**
     * Keyword node query for V3. The bind order is: repo, the property-key list for IN (#), the
     * exact lowercase term, the %term% pattern, and the exact term again for ranking;
     * executeQueryAndProcessResults passes its arguments in that order. A node qualifies when any
     * searched property contains the term, ignoring case. Nodes with any property equal to the
     * term sort first (rank 0), then by lowercase package id.
     */
    private static final String V3_NODES_IDS = String.format("""
            SELECT nodes.node_id,
                   nodes.node_name,
                   nodes.node_path,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_name,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_version,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_raw_version
            FROM nodes
            WHERE nodes.repo = ?
              AND exists(SELECT 1
                         FROM node_props npp1
                         WHERE npp1.node_id = nodes.node_id AND node_type = 1
                           AND npp1.prop_key IN (#)
                           AND (LOWER(npp1.prop_value) = ? OR LOWER(npp1.prop_value) LIKE ?)
                           )
            ORDER BY
                CASE
                    WHEN EXISTS (
                        SELECT 1
                        FROM node_props npp_criteria
                        WHERE npp_criteria.node_id = nodes.node_id
                          AND LOWER(npp_criteria.prop_value) = ?
                    ) THEN 0
                    ELSE 1
                    END,
                    pkg_name ASC
            """, "nuget.id", "nuget.version", "nuget.raw.version");

    /**
     * V2 variant of the keyword query, with the same bind order. It also selects title, authors,
     * tags, download count and creation time for the filter. It ends with the #orderBy marker,
     * which searchNugetPackageV2 replaces with the output of toSql.
     */
    private static final String V2_NODES_IDS = String.format("""
            SELECT nodes.node_id,
                   nodes.node_name,
                   nodes.node_path,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_name,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_version,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_title,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_authors,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_tags,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_raw_version,
                    (SELECT download_count
                     FROM stats st
                     WHERE st.node_id = nodes.node_id) AS pkg_downloads,
                   nodes.created AS pkg_created
            FROM nodes
            WHERE nodes.repo = ?
              AND EXISTS (SELECT 1
                          FROM node_props npp1
                          WHERE npp1.node_id = nodes.node_id AND node_type = 1
                          AND npp1.node_id IS NOT NULL
                          AND npp1.prop_key IN (#)
                          AND (LOWER(npp1.prop_value) = ? OR LOWER(npp1.prop_value) LIKE ?)
                          )
            ORDER BY
                CASE
                    WHEN EXISTS (
                        SELECT 1
                        FROM node_props npp_criteria
                        WHERE npp_criteria.node_id = nodes.node_id
                          AND LOWER(npp_criteria.prop_value) = ?
                    ) THEN 0
                    ELSE 1
                    END,
                    #orderBy
            """, "nuget.id", "nuget.version", "nuget.title", "nuget.authors", "nuget.tags", "nuget.raw.version");

    /**
     * Filter-based V3 query. QUERY_PLACE_HOLDER receives zero or more EXISTS clauses built by
     * buildDynamicForV3, all joined with AND, so a node must satisfy every filter. With no
     * recognised filter the marker becomes empty, and every node_type 1 node of the repository is
     * returned, sorted by lowercase package id.
     */
    private static final String NUGET_V3_SEARCH_QUERY_WITH_FILTERS = String.format("""
            SELECT nodes.node_id,
                   nodes.node_name,
                   nodes.node_path,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_name,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_version,
                   (SELECT LOWER(prop_value)
                    FROM node_props npp
                    WHERE npp.prop_key = '%s'
                      AND nodes.node_id = npp.node_id) AS pkg_raw_version
            FROM nodes
            WHERE nodes.repo = ? AND node_type = 1
            QUERY_PLACE_HOLDER
            ORDER BY pkg_name ASC
            """, "nuget.id", "nuget.version", "nuget.raw.version");
    /**
     * Filter clause for a case-insensitive substring match. The property key is pasted into the
     * SQL text, while the value is bound as the single parameter. Because the value goes to LIKE,
     * a % or _ inside it acts as a wildcard.
     */
    private static final String BUILD_DYNAMIC_QUERY_CONTAINS_PROP_VALUE_TEMPLATE =
            """
                    AND exists(SELECT 1
                                 FROM node_props npp1
                                 WHERE npp1.node_id = nodes.node_id AND node_type = 1
                                   AND LOWER(npp1.prop_value) LIKE ?
                                   AND npp1.prop_key = 'PROP_KEY_PLACE_HOLDER'
                                   )
                    """;

    /**
     * Same clause shape for a case-insensitive exact match on one property.
     */
    private static final String BUILD_DYNAMIC_QUERY_EQUAL_IGNORE_CASE_PROP_VALUE_TEMPLATE =
            """
                    AND exists(SELECT 1
                                 FROM node_props npp1
                                 WHERE npp1.node_id = nodes.node_id AND node_type = 1
                                   AND LOWER(npp1.prop_value) = ?
                                   AND npp1.prop_key = 'PROP_KEY_PLACE_HOLDER'
                                   )
                    """;

    /**
     * Prefix match on the stored property value. Unlike the other two templates the column is not
     * lowercased, and the caller binds the value in its original case.
     */
    private static final String BUILD_DYNAMIC_QUERY_START_WITH_PROP_VALUE_TEMPLATE =
            """
                    AND exists(SELECT 1
                                 FROM node_props npp1
                                 WHERE npp1.node_id = nodes.node_id AND node_type = 1
                                   AND (npp1.prop_value) LIKE ?
                                   AND npp1.prop_key = 'PROP_KEY_PLACE_HOLDER'
                                   )
                    """;

    /**
     * Bundles everything that differs between V2 and V3 search. That is: the property keys a
     * keyword is matched against, how node-query columns map to the keys fed to the filter, the
     * property query and its extra columns, and a factory for the per-search result map.
     */
    private enum VersionSpecificContext {
        V2(V2_SEARCH_PROPS, V2_EXTRACT_NODE_PROPS, V2_PROPS_QUERY, V2_ADDITIONAL_PROPS,
                LinkedHashMap::new),
        V3(V3_SEARCH_PROPS, V3_EXTRACT_NODE_PROPS, V3_PROPS_QUERY, V3_ADDITIONAL_PROPS,
                LinkedHashMap::new); // Keep the iteration order while building Properties

        private final List<String> searchByProps;
        private final List<Pair<String, String>> extractProps;
        private final String selectPropsQuery;
        private final List<String> additionalPropsNames;
        private final Supplier<Map<Long, Properties>> nodesPropsSupplier;

        VersionSpecificContext(List<String> searchByProps, List<Pair<String, String>> extractProps,
                               String selectPropsQuery, List<String> additionalPropsNames,
                               Supplier<Map<Long, Properties>> nodesPropsSupplier) {
            this.searchByProps = searchByProps;
            this.extractProps = extractProps;
            this.selectPropsQuery = selectPropsQuery;
            this.additionalPropsNames = additionalPropsNames;
            this.nodesPropsSupplier = nodesPropsSupplier;
        }

        /**
         * Called once per search, so each call fills a fresh map. Both versions supply
         * LinkedHashMap, so artifacts come out in the order the filter returned the node ids.
         */
        public Map<Long, Properties> getNodesProps() {
            return nodesPropsSupplier.get();
        }
    }

    /**
     * Properties a V2 keyword is searched in.
     */
    private static final List<String> V2_SEARCH_PROPS = List.of("nuget.id", "nuget.description");
    /**
     * Properties a V3 keyword is searched in; V3 field filters use their own mapping in
     * buildDynamicForV3.
     */
    private static final List<String> V3_SEARCH_PROPS = List.of("nuget.id", "nuget.version", "nuget.title",
            "nuget.tags", "nuget.authors", "nuget.description", "nuget.summary", "nuget.owners");

    /**
     * Maps each V2 node-query column alias to the key the filter sees; node_id is exposed as id
     * and node_path as package.path. Every alias listed must be selected by V2_NODES_IDS.
     */
    private static final List<Pair<String, String>> V2_EXTRACT_NODE_PROPS = List.of(
            Pair.of(PKG_NAME_COLUMN, "nuget.id"), Pair.of(PKG_VERSION_COLUMN, "nuget.version"),
            Pair.of("node_id", "id"), Pair.of(PKG_NODE_PATH_COLUMN, "package.path"), Pair.of(PKG_TITLE_COLUMN, "nuget.title"),
            Pair.of(PKG_TAGS_COLUMN, "nuget.tags"), Pair.of(PKG_AUTHORS_COLUMN, "nuget.authors"),
            Pair.of(PKG_CREATED_COLUMN, "published"), Pair.of(PKG_DOWNLOADS_COLUMN, "downloadCount"),
            Pair.of(PKG_RAW_VERSION_COLUMN, "nuget.raw.version"));

    /**
     * Shorter V3 mapping, because the V3 node queries select no title, tags, authors, creation
     * time or downloads. Adding a pair here requires adding its column to both V3 node queries.
     */
    private static final List<Pair<String, String>> V3_EXTRACT_NODE_PROPS = List.of(
            Pair.of(PKG_NAME_COLUMN, "nuget.id"), Pair.of(PKG_VERSION_COLUMN, "nuget.version"),
            Pair.of("node_id", "id"), Pair.of(PKG_NODE_PATH_COLUMN, "package.path"),
            Pair.of(PKG_RAW_VERSION_COLUMN, "nuget.raw.version"));

    /**
     * Parses a search string into field filters. A blank string gives an empty map, and text
     * without a colon becomes a single keyWord entry. Otherwise the string is split on spaces and
     * only tokens with exactly one colon and both sides non-blank are kept; the field is
     * lowercased and double quotes are stripped from the value. Example: id:Foo tags:"json" x
     * a:b:c yields {id=Foo, tags=json}. Collectors.toMap throws IllegalStateException when a field
     * repeats after lowercasing, as in id:a ID:b.
     */
    @VisibleForTesting
    static Map<String, String> parseQ(String q) {
        if (StringUtils.isBlank(q)) {
            return Map.of();
        } else if (!q.contains(":")) {
            return Map.of(QUERY_KEYWORD, q);
        } else {
            return Arrays.stream(q.split(" "))
                    .map(i -> i.split(":"))
                    .filter(array -> array.length == 2)
                    .filter(filter -> StringUtils.isNotBlank(filter[0]))
                    .filter(filter -> StringUtils.isNotBlank(filter[1]))
                    .collect(Collectors.toMap(
                            filter -> filter[0].toLowerCase(),
                            filter -> filter[1].replace("\"", "")
                    ));
        }
    }

    /**
     * V3 search. A plain term runs the keyword query; anything else, including an empty or blank
     * term, becomes field filters with their own bind values. Results without nuget.id are removed
     * after the filter has produced its count, so the returned count is not reduced by that
     * removal.
     */
    public NugetSearchResult searchNugetPackageV3(@NonNull NugetSearchParams searchParams,
                                                  @NonNull NugetAccumulatingFilter packageFilter) {
        String calculateQueryAfterParsingParam;
        String searchTermValAfterParsingParams;
        List<Object> filterParams = new ArrayList<>();
        Map<String, String> query = parseQ(searchParams.getSearchTerm());
        if (!query.containsKey(QUERY_KEYWORD)) {
            calculateQueryAfterParsingParam = buildDynamicForV3(query, searchParams.getRepoKey(), filterParams);
            // A null term tells getSearchResult to bind filterParams instead of a keyword pattern.
            searchTermValAfterParsingParams = null;
        } else {
            calculateQueryAfterParsingParam = V3_NODES_IDS;
            searchTermValAfterParsingParams = query.get(QUERY_KEYWORD);
        }

        Pair<Map<Long, Properties>, Integer> results =
                getSearchResult(calculateQueryAfterParsingParam, searchParams.getRepoKey(), searchTermValAfterParsingParams, VersionSpecificContext.V3, packageFilter, filterParams);
        List<PackageArtifact> packages = mapPropertiesToArtifacts(results.getLeft());
        filterNullPackageId(packages);
        return new NugetSearchResult(packages, results.getRight());
    }

    /**
     * Turns field filters into EXISTS clauses and appends their bind values to params in the same
     * loop. This keeps each ? paired with its value even though the map's iteration order is not
     * defined. Unknown fields are logged and skipped without adding a parameter. The property keys
     * written into the SQL come only from the constants in this switch. Example: {id=Json,
     * version=13.0.1+build} adds a %json% substring test on nuget.id and a 13.0.1% prefix test on
     * nuget.version.
     */
    private String buildDynamicForV3(Map<String, String> query, String repoKey, List<Object> params) {
        StringBuilder graduallyBuildingDynamicQuery = new StringBuilder();
        for (var entry : query.entrySet()) {
            String key = entry.getKey().toLowerCase();
            String lowerCaseValue = entry.getValue().toLowerCase();
            String originalValue = entry.getValue();
            NugetV3SearchOnSpecificProps keyFromEnum = NugetV3SearchOnSpecificProps.fromKey(key);
            switch (keyFromEnum) {
                // nuget.id and packageid require the whole id to match ignoring case, while plain
                // id only needs to contain the value.
                case NUGET_ID, PACKAGE_ID ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueEqualIgnoreCaseVal("nuget.id",
                                lowerCaseValue, params));
                case ID ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal("nuget.id",
                                lowerCaseValue, params));
                // Version filters keep the original case and drop any +metadata suffix before the
                // prefix match.
                case NUGET_VERSION, VERSION ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueStartWithVal("nuget.version",
                                trimSemVer2MetaData(originalValue), params));
                case TITLE ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal("nuget.title",
                                lowerCaseValue, params));
                case TAGS ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal("nuget.tags",
                                lowerCaseValue, params));
                case AUTHOR ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal("nuget.authors",
                                lowerCaseValue, params));
                case DESCRIPTION ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal("nuget.description",
                                lowerCaseValue, params));
                case OWNER ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal("nuget.owners",
                                lowerCaseValue, params));
                case SUMMARY ->
                        graduallyBuildingDynamicQuery.append(buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal("nuget.summary",
                                lowerCaseValue, params));
                default ->
                        log.debug("Searching by: {} prop key isn't part of nuget search for repository: {}", key, repoKey);
            }
        }
        // This is a plain text replace, so the inserted clauses go in as built. An empty builder
        // leaves the base query unfiltered.
        return NUGET_V3_SEARCH_QUERY_WITH_FILTERS.replace(QUERY_PLACE_HOLDER, graduallyBuildingDynamicQuery.toString());
    }

    /**
     * Each of these helpers appends exactly one bind value and returns a clause with exactly one
     * ?, which keeps params aligned with the SQL text.
     */
    private String buildSubQueryDependOnPropKeyPropValueContainsIgnoreCaseVal(String propKey, String propValue, List<Object> params) {
        params.add("%" + propValue + "%");
        return BUILD_DYNAMIC_QUERY_CONTAINS_PROP_VALUE_TEMPLATE.replace(PROP_KEY_PLACE_HOLDER, propKey);
    }

    /**
     * The value must already be lowercase, because the clause compares it against
     * LOWER(prop_value).
     */
    private String buildSubQueryDependOnPropKeyPropValueEqualIgnoreCaseVal(String propKey, String propValue, List<Object> params) {
        params.add(propValue);
        return BUILD_DYNAMIC_QUERY_EQUAL_IGNORE_CASE_PROP_VALUE_TEMPLATE.replace(PROP_KEY_PLACE_HOLDER, propKey);
    }

    /**
     * % is added only at the end, so the value 1.0 also matches 1.0.5 and 1.01.
     */
    private String buildSubQueryDependOnPropKeyPropValueStartWithVal(String propKey, String propValue, List<Object> params) {
        params.add(propValue + "%");
        return BUILD_DYNAMIC_QUERY_START_WITH_PROP_VALUE_TEMPLATE.replace(PROP_KEY_PLACE_HOLDER, propKey);
    }

    /**
     * V2 search. A null term becomes the empty string, giving the pattern %%, which matches every
     * non-null value of the searched properties, so V2 always takes the keyword path. The
     * requested ordering is spliced in after the exact-match rank, and no nuget.id check is
     * applied to the results.
     */
    public NugetSearchResult searchNugetPackageV2(@NonNull NugetSearchParams searchParams,
                                                  @NonNull NugetAccumulatingFilter packageFilter) {
        // toSql builds its output only from getValue of the NugetOrderByColumn and NugetSortOrder
        // constants.
        String sqlWithOrderBy = V2_NODES_IDS.replace(ORDER_BY_COLUMN, toSql(searchParams.getOrderBy()));
        Pair<Map<Long, Properties>, Integer> results = getSearchResult(
                sqlWithOrderBy, searchParams.getRepoKey(), StringUtils.defaultString(searchParams.getSearchTerm()), VersionSpecificContext.V2, packageFilter,
                List.of()
        );
        List<PackageArtifact> packages = mapPropertiesToArtifacts(results.getLeft());
        return new NugetSearchResult(packages, results.getRight());
    }

    /**
     * Removes, in place, each artifact whose properties have no nuget.id value, logging a warning
     * for each one.
     */
    private void filterNullPackageId(List<PackageArtifact> packages) {
        packages.removeIf(packageArtifact -> {
            String id = getArtifactPropValue("nuget.id", packageArtifact);
            if(id == null){
                log.warn("Skipping package :{} due to missing nuget.id property.", packageArtifact.getName());
                return true;
            }
            return false;
        });
    }

    /**
     * Runs the node query, then fetches full properties for the surviving ids and stores them in
     * the version's fresh map, in the order the filter returned them. A non-null propValue selects
     * the keyword path; null selects the filter-parameter path. The integer in the result comes
     * straight from the filter. An SQLException from either step is rethrown as StorageException.
     */
    private Pair<Map<Long, Properties>, Integer> getSearchResult(
            String sqlForExecution, String repoKey, @Nullable String propValue, VersionSpecificContext versionSpecificContext, NugetAccumulatingFilter packageFilter,
            List<Object> filterParams
    ) {
        Map<Long, Properties> nodesProps = versionSpecificContext.getNodesProps();
        try {
            Pair<List<Long>, Integer> nodesMeetsSearchRequirements;
            if (propValue != null) {
                nodesMeetsSearchRequirements = getMatchingNodeIds(sqlForExecution, repoKey, propValue, versionSpecificContext, packageFilter);
            } else {
                nodesMeetsSearchRequirements = getMatchingNodeIds(sqlForExecution, repoKey, versionSpecificContext, packageFilter, filterParams);
            }
            PropsAccumulator propsAccumulator = getNodesProperties(repoKey, nodesMeetsSearchRequirements.getLeft(), versionSpecificContext);
            // Iterating the id list rather than the accumulator keeps the filter's order. It also
            // adds ids that had no property rows; those carry only the default extra values.
            for (var nodeId : nodesMeetsSearchRequirements.getLeft()) {
                nodesProps.put(nodeId, propsAccumulator.getProperties(nodeId));
            }
            return Pair.of(nodesProps, nodesMeetsSearchRequirements.getRight());
        } catch (SQLException e) {
            throw new StorageException("Failed to run NuGet search query", e);
        }
    }

    /**
     * Loads every property of the given nodes in chunks of propertiesSearchChunkSize ids per
     * query, which keeps the IN list bounded. With 2500 ids and a chunk size of 1000 it runs three
     * queries, of 1000, 1000 and 500 ids. Lists.partition throws IllegalArgumentException for a
     * size of zero or less, and an empty id list runs no query.
     */
    private PropsAccumulator getNodesProperties(String repoName, List<Long> nodes, VersionSpecificContext versionSpecificContext) throws SQLException {
        var propsAccumulator = new PropsAccumulator(versionSpecificContext.additionalPropsNames);
        QueryControls.QueryControlsBuilder builder = QueryControls.builder();

        int chunk = ConstantValues.propertiesSearchChunkSize.getInt();

        if (ArtifactoryDbUtils.isSupportsStreaming(dbService.getDatabaseType())) {
            // use streams, more efficiently
            builder.fetchSize(ConstantValues.aqlStreamedFetchSize.getInt());
        }

        List<List<Long>> partitions = Lists.partition(nodes, chunk);
        for (List<Long> ls : partitions) {
            ResultSet resultSet = null;
            long startTime = System.currentTimeMillis();
            try {
                // The chunk of ids is the only argument and fills the IN (#) list of the property
                // query.
                resultSet = jdbcHelper.executeSelectStreamed(builder.build(), versionSpecificContext.selectPropsQuery, ls);
                long endTime = System.currentTimeMillis();
                log.debug("Fetching results from nodes table for repository: {} execution time: {} ", repoName, (endTime - startTime));
                while (resultSet.next()) {
                    propsAccumulator.processResultSet(resultSet);
                }
            } finally {
                DbUtils.close(resultSet);
            }
        }
        return propsAccumulator;
    }

    /**
     * Maps entries in the map's iteration order, which for the LinkedHashMap is the filter's id
     * order.
     */
    private List<PackageArtifact> mapPropertiesToArtifacts(Map<Long, Properties> map) {
        List<PackageArtifact> result = new ArrayList<>();
        for (Properties properties : map.values()) {
            result.add(mapPropertyToPackageArtifact(properties));
        }
        return result;
    }

    /**
     * Keyword path: the term is lowercased and wrapped in %, so Json becomes %json%.
     */
    private Pair<List<Long>, Integer> getMatchingNodeIds(String sqlForExecution, String repo, String searchTerm,
                                                         VersionSpecificContext versionSpecificContext, NugetAccumulatingFilter packageFilter) throws SQLException {
        String searchTermSubStrings = String.format("%%%s%%", searchTerm.toLowerCase());
        return executeQueryAndProcessResults(sqlForExecution, repo, searchTermSubStrings, versionSpecificContext, packageFilter,
                List.of());
    }

    /**
     * Filter path: there is no keyword, and the values collected by buildDynamicForV3 are bound
     * after the repository key.
     */
    private Pair<List<Long>, Integer> getMatchingNodeIds(String sqlForExecution, String repo, VersionSpecificContext versionSpecificContext,
                                                         NugetAccumulatingFilter packageFilter, List<Object> filterParams) throws SQLException {
        return executeQueryAndProcessResults(sqlForExecution, repo, null, versionSpecificContext, packageFilter, filterParams);
    }

    /**
     * Runs the node query and feeds each row, turned into a map from key to single value, into
     * packageFilter. It then returns the filter's id list and count. A non-null
     * searchTermSubStrings selects the keyword bind list; null selects the repository-plus-filter
     * bind list. The result set is closed even when reading fails.
     */
    private Pair<List<Long>, Integer> executeQueryAndProcessResults(String sqlForExecution, String repo, String searchTermSubStrings,
                                                                    VersionSpecificContext versionSpecificContext,
                                                                    NugetAccumulatingFilter packageFilter,
                                                                    List<Object> filterParams) throws SQLException {
        QueryControls.QueryControlsBuilder builder = QueryControls.builder();
        ResultSet resultSet = null;

        if (ArtifactoryDbUtils.isSupportsStreaming(dbService.getDatabaseType())) {
            builder.fetchSize(ConstantValues.aqlStreamedFetchSize.getInt());
        }
        try {
            long startTime = System.currentTimeMillis();
            log.debug("Running nuget search query: {} for repository: {}", sqlForExecution, repo);
            if (searchTermSubStrings != null) {
                // Recovers the bare term for the two exact-match placeholders by removing every %,
                // including any the user typed. A term of 50% becomes the pattern %50%% and the
                // exact value 50.
                String searchTerm = searchTermSubStrings.replace("%", "");
                // Arguments follow the placeholder order of the keyword queries: repo, key list,
                // exact term, pattern, exact term for ranking.
                resultSet = jdbcHelper.executeSelectStreamed(builder.build(), sqlForExecution, repo,
                        versionSpecificContext.searchByProps, searchTerm, searchTermSubStrings, searchTerm);
            } else {
                // The repository key must come first, because nodes.repo = ? precedes the inserted
                // filter clauses.
                List<Object> queryParams = new ArrayList<>();
                queryParams.add(repo);
                queryParams.addAll(filterParams);
                resultSet = jdbcHelper.executeSelectStreamed(builder.build(), sqlForExecution, queryParams.toArray());
            }
            // The logged time covers only the call that runs the query, not reading its rows.
            long endTime = System.currentTimeMillis();
            log.debug("Fetching results from props table for repository: {} execution time: {} ", repo, (endTime - startTime));
            while (resultSet.next()) {
                Map<String, Collection<String>> packageProps = extractPropsFromResultSet(resultSet, versionSpecificContext.extractProps);
                packageFilter.process(packageProps);
            }
            var matchingNodeIdsWithCount = packageFilter.getMatchingNodeIds();
            log.trace("Matching nodes: {}", matchingNodeIdsWithCount.getKey());
            return Pair.of(matchingNodeIdsWithCount.getKey(), matchingNodeIdsWithCount.getValue());
        } finally {
            DbUtils.close(resultSet);
        }
    }

    /**
     * Applies every column-to-key pair of the version's extract list to the current row.
     */
    @NonNull
    private static Map<String, Collection<String>> extractPropsFromResultSet(ResultSet resultSet, List<Pair<String, String>> extractProps) throws SQLException {
        Map<String, Collection<String>> props = new HashMap<>();

        for (var prop : extractProps) {
            extractNugetProp(resultSet, props, prop.getLeft(), prop.getRight());
        }
        return props;
    }

    private static void extractNugetProp(ResultSet resultSet, Map<String, Collection<String>> props, String resPropName, String propKey) throws SQLException {
        String propValue = resultSet.getString(resPropName);
        // A NULL column is left out rather than stored, so the filter sees the key as missing.
        if (propValue != null) {
            props.put(propKey, List.of(propValue));
        }
    }

    /**
     * Copies a fixed set of property keys into a new NuGet artifact marked as not a file; any
     * other key is dropped. Only the first value of each key is taken, except for
     * nuget.dependency, where all values are kept.
     */
    private PackageArtifact mapPropertyToPackageArtifact(Properties item) {

        PackageArtifact.PackageArtifactBuilder builder = PackageArtifact.builder();
        builder.file(false);
        builder.packageType(PackageType.NUGET);

        String downloadCountStr = item.getFirst("downloadCount");
        HashMultimap<String, String> hashMultimap = HashMultimap.create();
        // downloadCount also becomes the artifact's numeric count; Long.parseLong throws
        // NumberFormatException if the stored text is not a whole number.
        if (downloadCountStr != null) {
            builder.downloadCount(Long.parseLong(downloadCountStr));
            putIfNotNull(hashMultimap, "downloadCount", item.getFirst("downloadCount"));
        }

        putIfNotNull(hashMultimap, "nuget.id", item.getFirst("nuget.id"));
        putIfNotNull(hashMultimap, "nuget.version", item.getFirst("nuget.version"));
        putIfNotNull(hashMultimap, "nuget.title", item.getFirst("nuget.title"));
        putIfNotNull(hashMultimap, "nuget.summary", item.getFirst("nuget.summary"));
        putIfNotNull(hashMultimap, "nuget.authors", item.getFirst("nuget.authors"));
        putIfNotNull(hashMultimap, "nuget.description", item.getFirst("nuget.description"));
        putIfNotNull(hashMultimap, "nuget.copyright", item.getFirst("nuget.copyright"));
        putIfNotNull(hashMultimap, "nuget.releaseNotes", item.getFirst("nuget.releaseNotes"));
        putIfNotNull(hashMultimap, "nuget.projectUrl", item.getFirst("nuget.projectUrl"));
        putIfNotNull(hashMultimap, "nuget.licenseUrl", item.getFirst("nuget.licenseUrl"));
        putIfNotNull(hashMultimap, "nuget.iconUrl", item.getFirst("nuget.iconUrl"));
        putIfNotNull(hashMultimap, "nuget.tags", item.getFirst("nuget.tags"));
        putIfNotNull(hashMultimap, "nuget.raw.version", item.getFirst("nuget.raw.version"));
        putIfNotNull(hashMultimap, "published", item.getFirst("published"));
        putIfNotNull(hashMultimap, "lastUpdated", item.getFirst("lastUpdated"));
        putIfNotNull(hashMultimap, "binarySize", item.getFirst("binarySize"));
        // String.valueOf turns a missing value into the text null, so this key is always set.
        putIfNotNull(hashMultimap, "nuget.requireLicenseAcceptance", String.valueOf(item.getFirst("nuget.requireLicenseAcceptance")));
        var props = item.get("nuget.dependency");
        if (props != null) {
            props.forEach(prop -> hashMultimap.put("nuget.dependency", prop));
        }
        putIfNotNull(hashMultimap, "nuget.digest", item.getFirst("nuget.digest"));

        builder.properties(hashMultimap);

        return builder.build();
    }

    /**
     * Adds the entry only for a non-null value.
     */
    private static void putIfNotNull(Multimap<String, String> props, @NonNull String key, String value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    /**
     * Builds the ORDER BY list. Entries on columns in NON_SUPPORTED_SQL_COLUMNS are skipped, and
     * only the first entry for each column counts, in request order. Each kept entry becomes the
     * column's value, a space and the order's value, and entries are joined with a comma and
     * space. A null list, an empty list, or one whose entries are all skipped falls back to the
     * default column and order.
     */
    @VisibleForTesting
    static String toSql(List<NugetOrderBy> orderBy) {
        //LinkedHashMap keeps the insertion order
        Map<NugetOrderByColumn, NugetSortOrder> orderMap = new LinkedHashMap<>();

        if (orderBy != null) {
            for (NugetOrderBy ob : orderBy) {
                if (NON_SUPPORTED_SQL_COLUMNS.contains(ob.column())) {
                    continue;
                }

                orderMap.putIfAbsent(ob.column(), ob.order());
            }
        }

        return orderMap.entrySet().stream()
                .map(e -> e.getKey().getValue() + " " + e.getValue().getValue())
                .reduce((s1, s2) -> s1 + ", " + s2)
                .orElse(DEFAULT_ORDER_BY_COLUMN.getValue() + " " + DEFAULT_ORDER_BY_ORDER.getValue());
    }

    /**
     * Returns one value for the key, or null when the key is absent. When the key has several
     * values, which one comes back depends on the set's iteration order.
     */
    @Nullable
    public static String getArtifactPropValue(@NonNull String key, @NonNull PackageArtifact artifact) {
        SetMultimap<String, String> properties = artifact.getProperties();
        String value = null;
        if (properties.containsKey(key)) {
            value = properties.get(key).stream().findFirst().orElse(null);
        }
        return value;
    }

    @Autowired
    public PackageNugetSearchDaoImpl(ArtifactoryJdbcHelper jdbcHelper, DbService dbService) {
        super(jdbcHelper);
        this.dbService = dbService;
    }

    /**
     * Drops SemVer 2 build metadata, which is everything from the first +. So 1.0.0+abc gives
     * 1.0.0, 1.0.0 is returned unchanged, +abc gives an empty string, and null stays null.
     */
    @VisibleForTesting
    static String trimSemVer2MetaData(String version) {
        if (version == null) {
            return null;
        }
        int endIndex = version.indexOf('+');
        if (endIndex == -1) {
            return version;
        } else {
            return version.substring(0, endIndex);
        }
    }

    /**
     * Collects property rows per node id across all chunks of getNodesProperties and later turns
     * them into Properties objects. Extra columns that repeat on every row are kept once per node.
     */
    private static class PropsAccumulator {
        private final Multimap<Long, NodeProperty> nodeProps = HashMultimap.create();
        /**
         * For each node, the extra column values taken from that node's first row.
         */
        private final Map<Long, Map<String, String>> additionalProps = new HashMap<>();
        private final List<String> additionalPropsNames;

        public PropsAccumulator(List<String> additionalProps) {
            this.additionalPropsNames = additionalProps;
        }

        private void addNodeProperty(NodeProperty nodeProperty) {
            nodeProps.put(nodeProperty.getNodeId(), nodeProperty);
        }

        /**
         * HashMap.putIfAbsent stores a NULL column as a null value. The key is then present, so
         * later lookups return null rather than the "0" default.
         */
        private void addAdditionalProp(long nodeId, String propName, ResultSet resultSet) throws SQLException {
            String propValue = resultSet.getString(propName);
            additionalProps.get(nodeId).putIfAbsent(propName, propValue);
        }

        /**
         * Reads one property row. The property id column is not read, so every stored NodeProperty
         * gets id 0. Extra columns are copied only the first time a node is seen: computeIfAbsent
         * creates the node's map and, while it is still empty, this row fills it.
         */
        private void processResultSet(ResultSet resultSet) throws SQLException {
            long nodeId = resultSet.getLong("node_id");
            String propKey = resultSet.getString("prop_key");
            String propValue = BaseDao.emptyIfNull(resultSet.getString("prop_value"));

            addNodeProperty(new NodeProperty(0L, nodeId, propKey, propValue));
            if (additionalProps.computeIfAbsent(nodeId, k -> new HashMap<>()).isEmpty()) {
                for (String additionalPropsName : additionalPropsNames) {
                    addAdditionalProp(nodeId, additionalPropsName, resultSet);
                }
            }
        }

        /**
         * Builds Properties from the node's stored rows plus one entry per extra column name. The
         * "0" default applies only when the node had no rows, or when that name was never stored
         * for it.
         */
        private Properties getProperties(long nodeId) {
            Properties props = new PropertiesImpl();
            nodeProps.get(nodeId).forEach(singleProp -> props.put(singleProp.getPropKey(), singleProp.getPropValue()));

            for (String additionalPropsName : additionalPropsNames) {
                Map<String, String> nodeAdditionalProps = additionalProps.getOrDefault(nodeId, new HashMap<>());
                props.put(additionalPropsName, nodeAdditionalProps.getOrDefault(additionalPropsName, "0"));
            }

            return props;
        }
    }

    /**
     * Field names accepted in V3 field:value search, compared exactly with the lowercased field.
     * Any other name resolves to UNKNOWN_INVALID, which buildDynamicForV3 ignores.
     */
    private enum NugetV3SearchOnSpecificProps {
        NUGET_ID("nuget.id"),
        ID("id"),
        PACKAGE_ID("packageid"),
        NUGET_VERSION("nuget.version"),
        VERSION("version"),
        TITLE("title"),
        TAGS("tags"),
        AUTHOR("author"),
        DESCRIPTION("description"),
        OWNER("owner"),
        SUMMARY("summary"),
        UNKNOWN_INVALID("unknown.invalid");

        private final String key;

        NugetV3SearchOnSpecificProps(String key) {
            this.key = key;
        }

        private String getKey() {
            return key;
        }

        /**
         * Linear scan over the constants. A field that matches no key gives UNKNOWN_INVALID, and
         * so does the literal unknown.invalid itself.
         */
        public static NugetV3SearchOnSpecificProps fromKey(String key) {
            for (NugetV3SearchOnSpecificProps prop : NugetV3SearchOnSpecificProps.values()) {
                if (prop.getKey().equals(key)) {
                    return prop;
                }
            }
            return UNKNOWN_INVALID;
        }
    }
}

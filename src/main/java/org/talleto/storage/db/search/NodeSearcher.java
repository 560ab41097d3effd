package org.talleto.storage.db.search;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.api.internal.AqlBase.AndClause;
import org.talleto.aql.api.internal.AqlBase.CriteriaClause;
import org.talleto.aql.api.internal.AqlBase.OrClause;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlSearchablePath;
import org.talleto.aql.util.AqlUtils;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.RequestThreadLocal;
import org.talleto.storage.db.InternalDbService;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCacheService;
import org.talleto.util.CollectionUtils;
import org.jfrog.common.StreamSupportUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Search files
 */
@Service
public class NodeSearcher {

    private static final Logger log = LoggerFactory.getLogger(NodeSearcher.class);

    /**
     * Separate prefixes keep a sha256 search and a name search from sharing a cache entry when
     * path and reference text are equal.
     */
    private static final String CACHE_KEY_SHA_256 = "FindFilesBySha256:";
    private static final String CACHE_KEY_PATH_AND_NAME = "FindFilesByPathAndName:";

    private final AqlService aqlService;

    @Inject
    public NodeSearcher(AqlService aqlService) {
        this.aqlService = aqlService;
    }

    /**
     * Searches for files with the given path and name in the repository.
     * For internal usage, caches the result in request context and ignores usage of search max-results limit!
     * @param path The path to search files under - if null no path filter is applied
     * @param name The name of the file to search for - cannot be null/blank
     * @return Set of file infos, empty if no files found
     */
    @Nonnull
    public Set<FileInfo> findFiles(String repo, @Nullable String path, String name) {
        validateInput(repo, name);
        AqlApiItem fallbackQuery = buildFindFilesByNameQuery(StringUtils.trim(repo), StringUtils.trimToNull(path), StringUtils.trim(name));
        // A null repo leaves out the repo clause, so this limited query spans all repositories.
        // The repo is handed to the cache service separately, and the repo-scoped fallback query
        // has no limit.
        AqlApiItem getWithLimitQuery = buildFindFilesByNameQuery(null, StringUtils.trimToNull(path), StringUtils.trim(name));

        return executeQueryWithCache(repo, path, name, fallbackQuery, getWithLimitQuery, CACHE_KEY_PATH_AND_NAME);
    }

    /**
     * Searches the repository for manifest files under the given path
     * @param path The path to search files for
     * @param isExactPathMatch If true will search for exact path, otherwise search using path prefix match
     * @param includeManifest Whether to include "manifest.json" files
     * @param includeManifestList Whether to include "list.manifest.json" files
     * @return Set of file infos, empty if no files found
     */
    @Nonnull
    public Set<FileInfo> findManifests(String repo, @Nullable String path, boolean isExactPathMatch, boolean includeManifest, boolean includeManifestList) {
        AqlApiItem query = AqlApiItem.create();
        CriteriaClause<AqlApiItem> matchesPath = isExactPathMatch ? AqlApiItem.path().equal(path) : AqlApiItem.path().matches(path + "/*");
        AndClause<AqlApiItem> and = AqlBase.and();
        OrClause<AqlApiItem> orManifests = AqlBase.or();
        if(includeManifest) {
            orManifests.append(AqlApiItem.name().equal("manifest.json"));
        }
        if(includeManifestList) {
            orManifests.append(AqlApiItem.name().equal("list.manifest.json"));
        }

        and.append(orManifests);
        and.append(matchesPath);
        and.append(AqlApiItem.repo().equal(repo));

        // Only repo, id, path and name are fetched. distinct(false) keeps repeated rows, which
        // collapse in the returned Set.
        query.filter(and)
                .distinct(false)
                .include(AqlApiItem.repo(), AqlApiItem.itemId(), AqlApiItem.path(), AqlApiItem.name());
        AqlEagerResult<AqlItem> results = this.aqlService.executeQueryEager(query);
        return filterResults(results);
    }

    /**
     * Searches for files having the given sha256
     * For internal usage, caches the result in request context and ignores usage of search max-results limit!
     * @param path The path to search files under (and all its subpaths) - if null no path filter is applied
     * @param sha256 The sha256 to search for - cannot be null/blank
     * @return Set of file infos, empty if no files found
     */
    public Set<FileInfo> findFilesBySha256(String repo, @Nullable String path, String sha256) {
        validateInput(repo, sha256);
        AqlApiItem fallbackQuery = buildFindFilesBySha256Query(StringUtils.trim(repo), StringUtils.trimToNull(path), StringUtils.trim(sha256));
        AqlApiItem getWithLimitQuery = buildFindFilesBySha256Query(null, StringUtils.trimToNull(path), StringUtils.trim(sha256));

        return executeQueryWithCache(repo, path, sha256, fallbackQuery, getWithLimitQuery, CACHE_KEY_SHA_256);
    }

    /**
     * The limit is read from ConstantValues on every call, so a change applies to the next search.
     */
    private Set<FileInfo> executeQueryWithCache(String repo, @Nullable String path,String reference, AqlApiItem fallbackQuery, AqlApiItem getWithLimitQuery, String cacheKey) {
        long maxResultSizeLimit = ConstantValues.repoItemsCacheQueryLimit.getLong();
        //path is null - no path part in the key
        path = path != null ? path : "";
        // For example, path "a/b" and sha256 "x" give "FindFilesBySha256:a/b-x". A null path gives
        // "FindFilesBySha256:-x".
        final String key = cacheKey + path + "-" + reference;
        List<AqlItem> results = ReposItemsThreadLocalCacheService.getAll(key, repo,
                limit -> this.aqlService.executeQueryEager(getWithLimitQuery.limit(limit)).getResults(),
                maxResultSizeLimit,
                () -> /* Fallback query, runs without the max results limit */
                        this.aqlService.executeQueryEager(fallbackQuery).getResults());
        return filterResults(results);
    }

    /**
     * Searches for files having the given property name with value
     * @param path The path to search files under (and all its subpaths) - if null no path filter is applied
     * @return Set of file infos, empty if no files found
     */
    public Set<FileInfo> findFilesByProperty(String repo, @Nullable String path, String propertyName, String propertyValue) {
        // Only propertyName is validated. propertyValue may be null, and StringUtils.trim returns
        // null for null.
        validateInput(repo, propertyName);
        //Dont' cache
        AqlApiItem query = buildFindFilesByPropertyQuery(StringUtils.trim(repo), StringUtils.trimToNull(path), StringUtils.trim(propertyName), StringUtils.trim(propertyValue));
        AqlEagerResult<AqlItem> results = aqlService.executeQueryEager(query);
        return filterResults(results);
    }

    /**
     * Searches for files under a path
     * @param repo The repository to search under
     * @param path The path to search files for (and all its subpaths)
     * @return Set of file infos under the path / sub-path, empty if no files found
     */
    public Set<FileInfo> findFilesUnderPath(String repo, @Nullable String path) {
        AndClause<AqlApiItem> rootFilterClause = AqlBase.and();

        // Searchable paths cover the folder itself and every subfolder.
        final List<AqlSearchablePath> sourceFiles = AqlUtils.getSearchablePathForCurrentFolderAndSubfolders(RepoPathFactory.create(repo, path));
        rootFilterClause.append(AqlUtils.getSearchClauseForPaths(sourceFiles));
        rootFilterClause.append(AqlApiItem.type().equal("file"));

        AqlApiItem query = AqlApiItem.create().filter(rootFilterClause);
        AqlEagerResult<AqlItem> results = aqlService.executeQueryEager(query);
        // The query already restricts results to files, so filterResults is not needed here.
        return StreamSupportUtils.stream(results.getResults()).map(AqlConverts.toFileInfo).collect(Collectors.toSet());
    }

    /**
     * Find files by name and path
     * @param path Optional, path to search under
     * @param name Name to search for
     * @return The query to execute, if path is null does not perform path-match
     */
    private AqlApiItem buildFindFilesByNameQuery(String repo, @Nullable String path, String name) {
        AqlApiItem query = AqlApiItem.create();
        //filter
        AndClause<AqlApiItem> andFilter = createRepoAndPathFilters(repo, path);
        andFilter.append(AqlApiItem.name().equal(name));

        return query.filter(andFilter).distinct(false);
    }

    /**
     * Find files by property
     * @param path Optional, path to search under
     * @param propertyName Property name to search for
     * @return The query to execute
     */
    private AqlApiItem buildFindFilesByPropertyQuery(String repo, @Nullable String path, String propertyName, String propertyValue) {
        AqlApiItem query = AqlApiItem.create();
        //filter
        AndClause<AqlApiItem> andFilter = createRepoAndPathFilters(repo, path);
        andFilter.append(AqlApiItem.property().property(propertyName, AqlComparatorEnum.equals, propertyValue));

        return query.filter(andFilter);
    }

    /**
     * Find files by sha256
     * @param path Optional, path to search under
     * @param sha256 sha256 to search for
     * @return The query to execute
     */
    private AqlApiItem buildFindFilesBySha256Query(String repo, @Nullable String path, String sha256) {
        AqlApiItem query = AqlApiItem.create();
        //filter
        AndClause<AqlApiItem> andFilter = createRepoAndPathFilters(repo, path);

        // The sha2 column is used only when V1 pull by digest is off and the DB reports sha256 as
        // ready. Otherwise the search matches the "sha256" property.
        if(canFilterBySha256() && isSha256Ready()){
            //search by sha2.
            andFilter.append(AqlApiItem.sha2().equal(sha256));
        }
        //Docker V1 schema pull by digest enabled, or sha256 not ready
        else {
            //search by sha256 property
            andFilter.append(AqlApiItem.property().property("sha256", AqlComparatorEnum.equals, sha256));
        }
        return query.filter(andFilter).distinct(false);
    }

    private boolean canFilterBySha256() {
        return !ConstantValues.dockerPullV1SchemaByDigestEnabled.getBoolean();
    }

    /**
     * @return Filter matching repo with optional path, will find all paths / path prefix matches
     */
    @Nonnull
    private AndClause<AqlApiItem> createRepoAndPathFilters(String repo, @Nullable String path) {
        AndClause<AqlApiItem> and = AqlApiItem.and();
        //repo
        if (repo != null) {
            and.append(AqlApiItem.repo().equal(repo));
        }

        //path
        if (path != null) {
            CriteriaClause<AqlApiItem> matches = AqlApiItem.path().matches(path + "/*");
            if (ConstantValues.dockerSearchManifestByDigestAndTagEnabled.getBoolean()) {
                CriteriaClause<AqlApiItem> equal = AqlApiItem.path().equal(path);
                OrClause<AqlApiItem> or = AqlApiItem.or();
                or.append(matches);
                or.append(equal);
                and.append(or);
            } else {
                and.append(matches);
            }
        }

        // type any
        and.append(AqlApiItem.type().equal("any"));
        return and;
    }

    /**
     * Filters results to only retrieve FILE results (skips results that are actual folders!)
     * @param results The query results to filter
     * @return Set of file infos
     */
    private Set<FileInfo> filterResults(AqlEagerResult<AqlItem> results) {
        return filterResults(results.getResults());
    }

    private Set<FileInfo> filterResults(List<AqlItem> results) {
        // Null or empty input returns the immutable empty set without reading any flags.
        if (CollectionUtils.isNullOrEmpty(results)) {
            return Collections.emptySet();
        }

        // The logging predicate is used only while V1 pull by digest is enabled.
        boolean shouldLogUserInfo = ConstantValues.dockerPullV1SchemaByDigestEnabled.getBoolean();
        Predicate<AqlItem> filter = shouldLogUserInfo ? filesOnlyAndLog() : filesOnly();

        return results.stream()
                .filter(filter)
                .map(AqlConverts.toFileInfo)
                .collect(Collectors.toSet());
    }

    private Predicate<AqlItem> filesOnly() {
        return i -> i.getType().equals(AqlItemTypeEnum.file);
    }

    private Predicate<AqlItem> filesOnlyAndLog() {
        return i -> {
            boolean isFile = i.getType().equals(AqlItemTypeEnum.file);
            boolean isManifest = isFile && i.getName() != null && i.getName().equals("manifest.json");
            if (isManifest) {
                // Logs a manifest.json served to a request whose path does not end in that
                // manifest's sha2, meaning it was not fetched by digest.
                if (!RequestThreadLocal.getRequestPath().endsWith(i.getSha2())) {
                    log.debug("Image V1 requested: {} , Client address: {} , User-Agent: {}", i.getPath(), RequestThreadLocal.getClientAddress(),
                            RequestThreadLocal.getUserAgent());
                }
            }
            // Folders are dropped the same way whether or not anything was logged.
            return isFile;
        };
    }

    /**
     * The second argument may be a name, a sha256 or a property name. The message always says
     * "Name".
     */
    private void validateInput(String repo, String name) {
        if (StringUtils.isBlank(repo)) {
            throw new IllegalArgumentException("Repo cannot be cannot be empty");
        }
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name cannot be cannot be empty");
        }
    }

    /**
     * The bean is looked up through ContextHelper on every call instead of being injected.
     */
    private boolean isSha256Ready() {
        return ContextHelper.get().beanForType(InternalDbService.class).isSha256Ready();
    }
}

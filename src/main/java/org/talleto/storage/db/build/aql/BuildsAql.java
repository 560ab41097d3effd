/*
 * Finds the builds linked to an artifact checksum by running lazy AQL queries over build modules.
 * getDependantBuilds matches builds whose module dependencies carry the checksum, and
 * getProducedBuilds matches builds whose module artifacts carry it. Each one first builds a
 * filter, preferring sha1 and falling back to md5, and returns an empty stream when neither
 * checksum is valid. Results stream lazily: read errors are logged rather than thrown, and null
 * rows are dropped.
 */
package org.talleto.storage.db.build.aql;

import java.util.Objects;
import java.util.stream.Stream;

import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiBuild;
import org.talleto.aql.result.rows.AqlBuild;
import org.talleto.checksum.ChecksumType;
import org.talleto.storage.db.aql.sql.builder.query.sql.type.BasicSqlGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BuildsAql {
    private static final Logger log = LoggerFactory.getLogger(BuildsAql.class);

    AqlService aqlService;

    @Autowired
    public void setAqlService(AqlService aqlService) {
        this.aqlService = aqlService;
    }

    public Stream<AqlBuild> getDependantBuilds(String sha1, String md5) {
        AqlApiElement<AqlApiBuild> queryChecksumFilter = buildChecksumFilterForDependencies(sha1, md5);
        // A null filter means neither checksum passed validation, so no query is run.
        if (queryChecksumFilter == null) {
            return Stream.empty();
        }
        AqlApiBuild buildDependenciesQuery = AqlApiBuild.create()
                .filter(queryChecksumFilter)
                .distinct(true)
                .include(AqlApiBuild.name(), AqlApiBuild.module().dependecy().scope(),
                        AqlApiBuild.number(), AqlApiBuild.started(),
                        AqlApiBuild.module().name(), AqlApiBuild.url(), AqlApiBuild.buildRepo());
        try {
            // The inner-join switch is global to BasicSqlGenerator, so the finally block always
            // clears it, even if execution throws. It is cleared when this method returns, before
            // the caller reads the stream, so it only affects work done inside executeQueryLazy.
            BasicSqlGenerator.setUseInnerJoin(true);
            return aqlService.executeQueryLazy(buildDependenciesQuery)
                    .asStream(e -> {
                        // The callback can be handed null, so only real exceptions are logged; the
                        // failed item is skipped, not rethrown.
                        if (e != null) {
                            log.error("failed to read build item from stream {}", e.getMessage());
                        }
                    })
                    .filter(Objects::nonNull);
        } finally {
            BasicSqlGenerator.setUseInnerJoin(false);
        }
    }

    private AqlApiElement<AqlApiBuild> buildChecksumFilterForDependencies(String sha1, String md5) {
        // Sha1 wins when both checksums are valid. For example, a valid sha1 with any md5 filters
        // on sha1 alone, and an invalid sha1 with a valid md5 filters on md5.
        boolean validSha1 = ChecksumType.sha1.isValid(sha1);
        if (validSha1) {
            return AqlApiBuild.module().dependecy().sha1().equal(sha1);
        }
        boolean validMd5 = ChecksumType.md5.isValid(md5);
        if (validMd5) {
            return AqlApiBuild.module().dependecy().md5().equal(md5);
        }
        return null;
    }

    /**
     * Mirrors getDependantBuilds but matches module artifacts, includes promotion status instead
     * of dependency scope, and leaves the inner-join switch untouched.
     */
    public Stream<AqlBuild> getProducedBuilds(String sha1, String md5) {
        AqlApiElement<AqlApiBuild> queryChecksumFilter = buildChecksumFilterForArtifacts(sha1, md5);
        if (queryChecksumFilter == null) {
            return Stream.empty();
        }
        AqlApiBuild buildArtifactsQuery = AqlApiBuild.create()
                .filter(queryChecksumFilter)
                .distinct(true)
                .include(AqlApiBuild.name(), AqlApiBuild.number(),
                        AqlApiBuild.started(), AqlApiBuild.module().name(), AqlApiBuild.url(),
                        AqlApiBuild.buildPromotions().status(), AqlApiBuild.buildRepo());

        return aqlService.executeQueryLazy(buildArtifactsQuery)
                .asStream(e -> {
                    if (e != null) {
                        log.error("failed to read build item from stream {}", e.getMessage());
                    }
                })
                .filter(Objects::nonNull);
    }

    /**
     * Same sha1-then-md5 precedence as the dependency filter, applied to artifact checksums;
     * returns null when both are invalid.
     */
    private AqlApiElement<AqlApiBuild> buildChecksumFilterForArtifacts(String sha1, String md5) {
        boolean validSha1 = ChecksumType.sha1.isValid(sha1);
        if (validSha1) {
            return AqlApiBuild.module().artifact().sha1().equal(sha1);
        }
        boolean validMd5 = ChecksumType.md5.isValid(md5);
        if (validMd5) {
            return AqlApiBuild.module().artifact().md5().equal(md5);
        }
        return null;
    }
}

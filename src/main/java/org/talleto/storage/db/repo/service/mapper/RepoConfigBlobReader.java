package org.talleto.storage.db.repo.service.mapper;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;

/**
 * Resilient deserializer for the repository info blob of a {@link DbRepositoryConfig}.
 *
 * <p>The stored blob may name a package type this Artifactory does not know (e.g. after a rollback
 * to a version that predates the type). That case is handled as follows:
 * <ul>
 *   <li>a mapper handler maps any unrecognized {@link RepoType} value to {@link RepoType#Generic}
 *       instead of failing;</li>
 *   <li>this reader detects that coercion by comparing against the row's package type and either
 *       skips the repository (returns null) or loads it as Generic, depending on
 *       {@link ConstantValues#repoConfigSkipUnknownPackageType}; the stored blob is never modified.</li>
 * </ul>
 */
@Slf4j
final class RepoConfigBlobReader {

    /**
     * One mapper is built once and shared by every read, so the unknown-type handler and the
     * lenient property setting apply to every blob.
     */
    private static final ObjectMapper BLOB_MAPPER = createBlobMapper();

    /**
     * Repositories already logged in this JVM lifetime, so the error is logged only once per repository.
     * The set is bounded by the number of repositories stored with an unknown type.
     */
    private static final Set<String> LOGGED_UNKNOWN_TYPE_KEYS = ConcurrentHashMap.newKeySet();

    private static final String UNKNOWN_TYPE_MSG =
            "Unknown package type '{}' for repository '{}' (startup/cache load), likely after a rollback to a previous Artifactory version that predates the type; {}. The stored blob is left unchanged, so the original type is restored on re-upgrade.";

    private RepoConfigBlobReader() {
    }

    /**
     * @return the parsed {@link RepoConfig}, or {@code null} when the repository's package type is
     *         unknown to this Artifactory and skipping is enabled.
     */
    @Nullable
    static RepoConfig read(DbRepositoryConfig dbRepo) {
        byte[] blob = dbRepo.getRepositoryInfoBlob();
        // Null and empty blobs fail the same way, before the mapper is reached.
        if (blob == null || blob.length == 0) {
            throw new IllegalStateException("Repository config blob is null or empty");
        }
        RepoConfig repoConfig;
        try {
            repoConfig = BLOB_MAPPER.readValue(blob, RepoConfig.class);
        } catch (IOException | RuntimeException e) {
            // Parse failures, checked or unchecked, all surface as one IllegalStateException with
            // the cause kept; only unrecognized RepoType values are tolerated.
            throw new IllegalStateException("Failed to read repository config blob", e);
        }
        // The handler swaps in Generic silently, so comparing against the row is the only sign
        // that coercion happened.
        if (isCoercedToGeneric(repoConfig, dbRepo)) {
            // The flag is read on every call, so a change applies to the next load.
            boolean skip = ConstantValues.repoConfigSkipUnknownPackageType.getBoolean();
            // Logging happens before the skip decision, so a skipped repository is still reported.
            logUnknownTypeOnce(dbRepo, skip);
            if (skip) {
                return null;
            }
        }
        return repoConfig;
    }

    /**
     * True when the parsed blob is {@code Generic} but the row's {@code packageType} is present and
     * is not {@code Generic}'s type name, i.e. an unrecognized type was mapped to {@code Generic}.
     */
    private static boolean isCoercedToGeneric(RepoConfig repoConfig, DbRepositoryConfig dbRepo) {
        // A row type of "newtype" with a Generic blob counts as coerced. A row type of "GENERIC"
        // does not, since case is ignored. A null row type gives nothing to compare, so the
        // repository loads as Generic.
        return repoConfig.getPackageType() == RepoType.Generic
               && dbRepo.getPackageType() != null
               && !RepoType.Generic.getType().equalsIgnoreCase(dbRepo.getPackageType());
    }

    private static void logUnknownTypeOnce(DbRepositoryConfig dbRepo, boolean skip) {
        // add() on the concurrent set is atomic, so concurrent loads of the same key log only
        // once.
        if (!LOGGED_UNKNOWN_TYPE_KEYS.add(dbRepo.getKey())) {
            return; // already logged for this repository this lifetime
        }
        String flag = ConstantValues.repoConfigSkipUnknownPackageType.getPropertyName();
        String action = skip
                ? "skipping the repository (set '" + flag + "=false' to load it as Generic instead)"
                : "loading it as Generic in memory (set '" + flag + "=true' to skip it instead)";
        log.error(UNKNOWN_TYPE_MSG, dbRepo.getPackageType(), dbRepo.getKey(), action);
    }

    /** Test hook: reset the per-repository "already logged" memo so each test asserts on a fresh cache load. */
    @VisibleForTesting
    static void clearLoggedUnknownTypeKeys() {
        LOGGED_UNKNOWN_TYPE_KEYS.clear();
    }

    private static ObjectMapper createBlobMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Ignore blob properties this version does not know
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Modules are discovered on the classpath, so the registered set depends on the
        // deployment.
        mapper.findAndRegisterModules();
        // Map an unrecognized RepoType value to Generic instead of failing; read() detects this afterwards.
        mapper.addHandler(new DeserializationProblemHandler() {
            @Override
            public Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType,
                    String valueToConvert, String failureMsg) {
                // Only RepoType targets are coerced. Other bad strings still fail the read.
                if (RepoType.class.equals(targetType)) {
                    return RepoType.Generic;
                }
                // NOT_HANDLED lets Jackson apply its normal failure.
                return NOT_HANDLED;
            }
        });
        return mapper;
    }
}

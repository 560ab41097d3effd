/*
 * Static precondition and capability checks on database settings: verifyDbDetails throws
 * ConverterPreconditionException when the details, their JDBC helper or the home's DB properties
 * are absent, and isSupportsStreaming treats every type except Derby as streaming-capable.
 */
package org.talleto.storage.db.util;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.converter.ConverterPreconditionException;
import org.jfrog.converter.DbDetails;
import org.jfrog.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ArtifactoryDbUtils {

    private static final Logger log = LoggerFactory.getLogger(ArtifactoryDbUtils.class);

    public static void verifyDbDetails(DbDetails dbDetails, ArtifactoryHome artifactoryHome) {
        // The null check on dbDetails runs first, so getJdbcHelper is never called on a null
        // reference.
        if (dbDetails == null || dbDetails.getJdbcHelper() == null) {
            throw new ConverterPreconditionException("JdbcHelper is missing");
        }
        if (artifactoryHome.getDBProperties() == null) {
            throw new ConverterPreconditionException("DbProperties is missing");
        }
    }

    /**
     * Does the db support streaming
     *
     * @return true if stream is supported, false otherwise
     */
    public static boolean isSupportsStreaming(DbType type) {
        // Only Derby returns false.
        return !type.equals(DbType.DERBY);
    }
}

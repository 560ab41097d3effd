package org.talleto.storage.db.util.querybuilder;

import org.jfrog.storage.util.querybuilder.QueryWriter;
import org.talleto.common.home.ArtifactoryHome;

/**
 * A {@link QueryWriter} for the database of the bound home folder.
 */
public class ArtifactoryQueryWriter extends QueryWriter {

    public ArtifactoryQueryWriter() {
        super(ArtifactoryHome.get().getDBProperties().getDbType());
    }
}

/*
 * Holds one job row: id, type, status, start and finish values and extra info, with Lombok
 * accessors and a constructor whose parameter names are exposed in field order.
 */
package org.talleto.storage.db.fs.dao;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"jobId", "jobType", "jobStatus", "started", "finished", "additionalInfo"}))
public class JobRecord {
    private Long jobId;
    private String jobType;
    private String jobStatus;
    private long started;
    private long finished;
    private String additionalInfo;
}

/*
 * Mutable job row with Lombok-generated accessors, equals, hashCode and toString. The all-args
 * constructor names its parameters in field order through ConstructorProperties, so tools can
 * build it by property name.
 */
package org.talleto.storage.db.fs.entity;

import java.beans.ConstructorProperties;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.jobs.JobType;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "jobId", "jobType", "jobStatus", "started", "finished", "additionalDetails" })))
public class JobEntity {

    private Long jobId;
    private JobType jobType;
    private JobStatus jobStatus;
    private Instant started;
    private Instant finished;
    private String additionalDetails;

}

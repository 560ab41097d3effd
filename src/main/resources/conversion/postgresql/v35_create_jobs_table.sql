-- v36 adds jobs_index.
CREATE TABLE jobs (
  job_id             BIGINT      NOT NULL,
  job_type           VARCHAR(64) NOT NULL,
  job_status         VARCHAR(64) NOT NULL,
  started            TIMESTAMP,
  finished           TIMESTAMP,
  additional_details TEXT,
  CONSTRAINT jobs_pk PRIMARY KEY (job_id)
);

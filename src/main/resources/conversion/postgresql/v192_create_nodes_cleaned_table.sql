-- v210 drops the foreign key, v212 adds the index, v238 the metadata column.
CREATE TABLE nodes_cleaned (
  policy_key      VARCHAR(255)  NOT NULL,
  policy_run_id   INT           NOT NULL,
  package_name    VARCHAR(1024),
  package_version VARCHAR(255),
  lead_artifact   SMALLINT      NOT NULL DEFAULT 0,
  repo            VARCHAR(64)   NOT NULL,
  node_path       VARCHAR(1024) NOT NULL,
  node_name       VARCHAR(255)  NOT NULL,
  bin_length      BIGINT        NOT NULL DEFAULT 0,
  sha1            VARCHAR(64)   NOT NULL,
  status          INT           NOT NULL,
  message         TEXT,
  CONSTRAINT nodes_cleaned_cleanup_run_summary_fk FOREIGN KEY (policy_key, policy_run_id)
    REFERENCES cleanup_run_summary (policy_key, policy_run_id)
);

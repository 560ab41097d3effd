-- v197 drops estimated_packages_count; v199 and v215 add total_binary_size and run_config.
CREATE TABLE cleanup_run_summary (
  policy_key                    VARCHAR(255) NOT NULL,
  policy_run_id                 INT          NOT NULL,
  dry_run                       SMALLINT     NOT NULL DEFAULT 0,
  started_date                  BIGINT       NOT NULL DEFAULT 0,
  finished_date                 BIGINT       NOT NULL DEFAULT 0,
  status                        VARCHAR(32)  NOT NULL,
  type                          VARCHAR(32)  NOT NULL,
  temp_nodes_cleaned            SMALLINT     NOT NULL DEFAULT 0,
  estimated_packages_count      BIGINT       NOT NULL DEFAULT 0,
  deleted_packages_count        BIGINT       NOT NULL DEFAULT 0,
  failed_packages_count         BIGINT       NOT NULL DEFAULT 0,
  deleted_artifacts_count       BIGINT       NOT NULL DEFAULT 0,
  failed_artifacts_count        BIGINT       NOT NULL DEFAULT 0,
  original_binary_size          BIGINT       NOT NULL DEFAULT 0,
  estimated_deleted_binary_size BIGINT       NOT NULL DEFAULT 0,
  triggered_by                  VARCHAR(64),
  CONSTRAINT cleanup_run_summary_pk PRIMARY KEY (policy_key, policy_run_id)
);

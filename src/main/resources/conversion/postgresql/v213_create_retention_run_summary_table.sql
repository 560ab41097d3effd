-- v218 adds run_config.
CREATE TABLE retention_run_summary (
  id                             BIGSERIAL    NOT NULL,
  policy_key                     VARCHAR(255) NOT NULL,
  run_id                         INT          NOT NULL,
  dry_run                        SMALLINT     NOT NULL DEFAULT 0,
  started_date                   BIGINT       NOT NULL DEFAULT 0,
  finished_date                  BIGINT       NOT NULL DEFAULT 0,
  retention_type                 VARCHAR(32)  NOT NULL,
  status                         VARCHAR(32)  NOT NULL,
  item_type                      VARCHAR(32)  NOT NULL,
  processed_items_count          BIGINT       NOT NULL DEFAULT 0,
  failed_items_count             BIGINT       NOT NULL DEFAULT 0,
  total_items_count              BIGINT       NOT NULL DEFAULT 0,
  processed_physical_binary_size BIGINT       NOT NULL DEFAULT 0,
  processed_virtual_binary_size  BIGINT       NOT NULL DEFAULT 0,
  triggered_by                   VARCHAR(64),
  total_binary_size              BIGINT       NOT NULL DEFAULT 0,
  temp_nodes_cleaned             SMALLINT     NOT NULL DEFAULT 0,
  CONSTRAINT retention_run_summary_pk PRIMARY KEY (id)
);
CREATE INDEX retention_run_summary_key_run_idx ON retention_run_summary (policy_key, run_id);

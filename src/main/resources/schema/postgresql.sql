-- Base schema of the storage layer on PostgreSQL, created by the start on an empty database.

CREATE TABLE configs (
  config_name   VARCHAR(255) NOT NULL,
  last_modified BIGINT       NOT NULL,
  data          BYTEA,
  CONSTRAINT configs_pk PRIMARY KEY (config_name)
);

CREATE TABLE system_states (
  use_case_name VARCHAR(255) NOT NULL,
  id            VARCHAR(255) NOT NULL,
  timestamp     BIGINT       NOT NULL,
  node_id       VARCHAR(255),
  actor         VARCHAR(255),
  data          TEXT,
  CONSTRAINT system_states_pk PRIMARY KEY (use_case_name, id)
);
CREATE INDEX system_states_uc_ts_idx ON system_states (use_case_name, timestamp);

-- DB locks: table-based cluster locks and the blocking HA init lock.
CREATE UNLOGGED TABLE distributed_locks (
  category          VARCHAR(128) NOT NULL,
  lock_key          VARCHAR(255) NOT NULL,
  owner             VARCHAR(64)  NOT NULL,
  owner_thread      BIGINT,
  owner_thread_name VARCHAR(64),
  acquire_time      BIGINT       NOT NULL,
  CONSTRAINT distributed_locks_pk PRIMARY KEY (category, lock_key)
);
CREATE INDEX lock_key_idx ON distributed_locks (lock_key);

CREATE TABLE distributed_blocking_locks (
  lock_key VARCHAR(255) NOT NULL,
  CONSTRAINT distributed_blocking_locks_pk PRIMARY KEY (lock_key)
);

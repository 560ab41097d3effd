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

-- Shared types: the ids of DbService.nextId() (current_id is the last id handed out).
CREATE TABLE unique_ids (
  index_type VARCHAR(32) NOT NULL,
  current_id BIGINT      NOT NULL,
  CONSTRAINT unique_ids_pk PRIMARY KEY (index_type)
);
INSERT INTO unique_ids (index_type, current_id) VALUES ('general', 0);

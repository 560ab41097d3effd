-- v104-v107 and v146 add the indexes.
CREATE TABLE binaries_tasks (
  id              BIGINT      NOT NULL,
  sha1            VARCHAR(64) NOT NULL,
  time            BIGINT      NOT NULL,
  local_repo_key  VARCHAR(255),
  remote_url_hash VARCHAR(128),
  start_time      BIGINT,
  count           INT         NOT NULL DEFAULT 0,
  server_id       VARCHAR(128),
  CONSTRAINT binaries_tasks_pk PRIMARY KEY (id)
);

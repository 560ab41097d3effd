CREATE TABLE repository_config (
  repository_key VARCHAR(255) NOT NULL,
  type           VARCHAR(64)  NOT NULL,
  package_type   VARCHAR(64)  NOT NULL,
  revision       BIGINT       NOT NULL DEFAULT 0,
  created        BIGINT       NOT NULL,
  modified       BIGINT       NOT NULL,
  config_blob    BYTEA        NOT NULL,
  CONSTRAINT repository_config_pk PRIMARY KEY (repository_key)
);

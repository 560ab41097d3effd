CREATE TABLE migration_status (
  identifier          VARCHAR(255) NOT NULL,
  started             BIGINT       NOT NULL,
  finished            BIGINT       NOT NULL DEFAULT 0,
  migration_info_blob BYTEA,
  CONSTRAINT migration_status_pk PRIMARY KEY (identifier)
);

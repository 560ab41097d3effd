CREATE TABLE mirrors_metadata (
  metadata_type VARCHAR(255)  NOT NULL,
  member_url    VARCHAR(1024) NOT NULL,
  cache_time    BIGINT        NOT NULL,
  metadata_blob BYTEA
);
CREATE INDEX mirrors_metadata_type_url_idx ON mirrors_metadata (metadata_type, member_url);

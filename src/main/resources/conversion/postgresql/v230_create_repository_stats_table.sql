-- v231 drops the table and v232 creates it again.
CREATE TABLE repository_stats (
  repository_key          VARCHAR(255) NOT NULL,
  last_downloaded         BIGINT       NOT NULL DEFAULT 0,
  last_uploaded           BIGINT       NOT NULL DEFAULT 0,
  last_statistics_updated BIGINT,
  CONSTRAINT repository_stats_pk PRIMARY KEY (repository_key)
);

-- v132 and v133 add the indexes.
CREATE TABLE heavy_query_cache (
  id          BIGINT       NOT NULL,
  cache_key   VARCHAR(255) NOT NULL,
  cache_time  BIGINT       NOT NULL,
  expiry_time BIGINT       NOT NULL,
  data        BYTEA,
  CONSTRAINT heavy_query_cache_pk PRIMARY KEY (id)
);

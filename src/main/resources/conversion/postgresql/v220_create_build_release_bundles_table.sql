-- The release bundles of a build, each named by repository key and name (build/entity/BuildReleaseBundle).
CREATE TABLE build_release_bundles (
  build_id BIGINT       NOT NULL,
  repo_key VARCHAR(255) NOT NULL,
  name     VARCHAR(255) NOT NULL,
  CONSTRAINT build_release_bundles_pk PRIMARY KEY (build_id, repo_key, name)
);

-- v203 adds active.
CREATE TABLE version_history (
  id                  SERIAL PRIMARY KEY,
  version             VARCHAR(128),
  config_version_id   INT,
  backward_compatible INT,
  created             BIGINT
);

CREATE TABLE config_history (
  id               SERIAL PRIMARY KEY,
  config_data      BYTEA,
  repo_config_data BYTEA,
  log_config_data  BYTEA
);

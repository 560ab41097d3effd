CREATE TABLE file_list_tasks (
  repo      VARCHAR(255) NOT NULL,
  path      VARCHAR(1024),
  heartbeat BIGINT,
  CONSTRAINT file_list_tasks_pk PRIMARY KEY (repo)
);

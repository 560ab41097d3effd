DROP TABLE quartz_task_history;
CREATE TABLE quartz_task_history (
  run_id             SERIAL        NOT NULL,
  deleted            INT           NOT NULL DEFAULT 0,
  external_id        VARCHAR(255),
  task_type          VARCHAR(255),
  started_date       BIGINT,
  finished_date      BIGINT,
  last_modified_date BIGINT,
  status             VARCHAR(64)   NOT NULL,
  status_message     VARCHAR(2048),
  task_id            VARCHAR(255),
  server_id          VARCHAR(255),
  manual_trigger     INT,
  username           VARCHAR(255),
  CONSTRAINT quartz_task_history_pk PRIMARY KEY (run_id)
);

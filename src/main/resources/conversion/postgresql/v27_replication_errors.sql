-- v56-v59 rename the task and replication_key columns, v60 and v90 add event_category and event_id, v62 renames the table to node_events_errors.
CREATE TABLE replication_errors (
  error_id         BIGINT        NOT NULL,
  first_error_time BIGINT        NOT NULL,
  last_error_time  BIGINT        NOT NULL,
  error_count      INT           NOT NULL,
  error_message    VARCHAR(4000) NOT NULL,
  replication_key  VARCHAR(255)  NOT NULL,
  task_time        BIGINT        NOT NULL,
  task_type        SMALLINT      NOT NULL,
  task_path        VARCHAR(1344) NOT NULL,
  CONSTRAINT replication_errors_pk PRIMARY KEY (error_id)
);

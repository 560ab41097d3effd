CREATE TABLE ui_session (
  session_id            CHAR(36)     NOT NULL,
  creation_time         BIGINT       NOT NULL,
  last_access_time      BIGINT       NOT NULL,
  max_inactive_interval INT          NOT NULL,
  principal_name        VARCHAR(100),
  CONSTRAINT ui_session_pk PRIMARY KEY (session_id)
);

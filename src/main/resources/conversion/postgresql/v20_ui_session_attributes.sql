CREATE TABLE ui_session_attributes (
  session_id      CHAR(36)     NOT NULL,
  attribute_name  VARCHAR(200) NOT NULL,
  attribute_bytes BYTEA,
  CONSTRAINT ui_session_attributes_pk PRIMARY KEY (session_id, attribute_name),
  CONSTRAINT ui_session_attributes_fk FOREIGN KEY (session_id) REFERENCES ui_session (session_id) ON DELETE CASCADE
);

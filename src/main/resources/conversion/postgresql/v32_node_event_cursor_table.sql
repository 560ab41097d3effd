-- type, status and last_updated come later (v42, v118, v119).
CREATE TABLE node_event_cursor (
  operator_id  VARCHAR(255) NOT NULL,
  event_marker BIGINT       NOT NULL,
  CONSTRAINT node_event_cursor_pk PRIMARY KEY (operator_id)
);

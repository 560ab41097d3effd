-- v200 widens path to 1344.
CREATE TABLE node_event_priorities (
  priority_id BIGINT        NOT NULL,
  operator_id VARCHAR(255)  NOT NULL,
  path        VARCHAR(1024) NOT NULL,
  priority    INT           NOT NULL,
  timestamp   BIGINT        NOT NULL,
  CONSTRAINT node_event_priorities_pk PRIMARY KEY (priority_id)
);

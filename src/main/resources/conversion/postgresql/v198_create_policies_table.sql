CREATE TABLE policy (
  policy_key  VARCHAR(255)  NOT NULL,
  policy_type VARCHAR(64)   NOT NULL,
  item_type   VARCHAR(64)   NOT NULL,
  enabled     SMALLINT      NOT NULL DEFAULT 1,
  created     BIGINT        NOT NULL,
  created_by  VARCHAR(64)   NOT NULL,
  modified    BIGINT,
  modified_by VARCHAR(64),
  cronExp     VARCHAR(255),
  description VARCHAR(1024),
  config      BYTEA         NOT NULL,
  CONSTRAINT policy_pk PRIMARY KEY (policy_key)
);

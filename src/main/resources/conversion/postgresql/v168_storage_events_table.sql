-- v169 and v170 add the indexes, v190 the data column. StorageEventsDao takes event ids from the sequence.
CREATE SEQUENCE IF NOT EXISTS storage_events_event_id_seq;
CREATE TABLE storage_events (
  event_id   BIGINT   NOT NULL,
  timestamp  BIGINT   NOT NULL,
  event_type SMALLINT NOT NULL,
  sha1       CHAR(40) NOT NULL,
  sha256     VARCHAR(64),
  bin_length BIGINT   NOT NULL,
  CONSTRAINT storage_events_pk PRIMARY KEY (event_id)
);

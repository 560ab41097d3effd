-- node_events_tmp becomes a table partitioned by event_type; its rows move to the partition of event types 0-5.
ALTER TABLE IF EXISTS node_events_tmp RENAME TO node_events_tmp_old;
CREATE TABLE node_events_tmp (
  tmp_event_id BIGINT        NOT NULL,
  timestamp    BIGINT        NOT NULL,
  event_type   SMALLINT      NOT NULL,
  path         VARCHAR(1344) NOT NULL,
  hints        VARCHAR(4000)
) PARTITION BY RANGE (event_type);
CREATE TABLE node_events_tmp_p0_5 PARTITION OF node_events_tmp FOR VALUES FROM (0) TO (6);
CREATE INDEX node_events_tmp_p0_5_idx_time_id ON node_events_tmp_p0_5 (timestamp, tmp_event_id);
ALTER TABLE node_events_tmp_p0_5 ADD CONSTRAINT node_events_tmp_partition_0_5_pk PRIMARY KEY (tmp_event_id);
DO $$
BEGIN
  IF to_regclass('node_events_tmp_old') IS NOT NULL THEN
    INSERT INTO node_events_tmp (tmp_event_id, timestamp, event_type, path, hints)
      SELECT tmp_event_id, timestamp, event_type, path, hints FROM node_events_tmp_old;
    DROP TABLE node_events_tmp_old;
  END IF;
END $$;

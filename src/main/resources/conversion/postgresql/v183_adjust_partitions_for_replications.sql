-- The index, primary key and NOT NULL columns of a partition made without them.
CREATE INDEX node_events_tmp_p0_5_idx_time_id ON node_events_tmp_p0_5 (timestamp, tmp_event_id);
ALTER TABLE node_events_tmp_p0_5 ALTER COLUMN timestamp SET NOT NULL, ALTER COLUMN event_type SET NOT NULL,
  ALTER COLUMN path SET NOT NULL;
ALTER TABLE node_events_tmp_p0_5 ADD CONSTRAINT node_events_tmp_partition_0_5_pk PRIMARY KEY (tmp_event_id);

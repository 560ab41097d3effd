-- 'SYNC', which v118 gave existing cursors, is no cursor status: a cursor in sync is HEALTHY. Does nothing without the table.
DO $$
BEGIN
  IF to_regclass('node_event_cursor') IS NOT NULL THEN
    UPDATE node_event_cursor SET status = 'HEALTHY' WHERE status = 'SYNC';
  END IF;
END $$;

-- Target bundles were distributed when they were created here; does nothing without the table.
DO $$
BEGIN
  IF to_regclass('artifact_bundles') IS NOT NULL THEN
    UPDATE artifact_bundles SET date_distributed = date_created WHERE date_distributed IS NULL AND type = 'TARGET';
  END IF;
END $$;

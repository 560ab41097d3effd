ALTER TABLE artifact_bundles ADD COLUMN source_service_id VARCHAR(255);

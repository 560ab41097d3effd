CREATE TABLE storage_multipart_uploads (
  upload_id VARCHAR(255)  NOT NULL,
  path      VARCHAR(1024) NOT NULL,
  created   BIGINT        NOT NULL,
  server_id VARCHAR(128),
  CONSTRAINT storage_multipart_uploads_pk PRIMARY KEY (upload_id)
);

CREATE INDEX lock_key_idx ON distributed_locks (lock_key);

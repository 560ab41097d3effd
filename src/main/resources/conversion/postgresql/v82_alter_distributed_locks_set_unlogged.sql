ALTER TABLE distributed_locks SET UNLOGGED;

CREATE INDEX CONCURRENTLY binaries_tasks_repo_key_idx ON binaries_tasks (local_repo_key);

-- Removes duplicate rows, which the task_id key of v174 would otherwise turn into separate tasks.
DELETE FROM tasks a USING tasks b WHERE a.ctid > b.ctid AND a IS NOT DISTINCT FROM b;

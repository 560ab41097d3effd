CREATE UNIQUE INDEX CONCURRENTLY nodes_repo_path_name_idx ON nodes (repo varchar_pattern_ops, node_path varchar_pattern_ops, node_name varchar_pattern_ops);

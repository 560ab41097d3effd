CREATE INDEX CONCURRENTLY nodes_node_path_idx ON nodes (node_path varchar_pattern_ops);

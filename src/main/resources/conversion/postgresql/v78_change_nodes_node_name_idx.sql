CREATE INDEX CONCURRENTLY nodes_node_name_idx ON nodes (node_name varchar_pattern_ops);

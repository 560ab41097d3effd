-- The index in its new form under a temporary name; the next script puts it in place of node_props_prop_key_value_idx.
CREATE INDEX IF NOT EXISTS pattern_node_props_prop_key_value_idx ON node_props (prop_key varchar_pattern_ops, prop_value varchar_pattern_ops);

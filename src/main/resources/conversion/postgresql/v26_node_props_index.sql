CREATE INDEX IF NOT EXISTS node_props_node_prop_value_idx ON node_props (node_id, prop_key, prop_value);

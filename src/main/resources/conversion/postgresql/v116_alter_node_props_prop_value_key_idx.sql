-- Puts the index the previous script prepared in place of node_props_prop_value_key_idx; nothing to do when none is prepared.
DO $$
BEGIN
  IF to_regclass('pattern_node_props_prop_value_key_idx') IS NOT NULL THEN
    DROP INDEX IF EXISTS node_props_prop_value_key_idx;
    ALTER INDEX pattern_node_props_prop_value_key_idx RENAME TO node_props_prop_value_key_idx;
  END IF;
END $$;

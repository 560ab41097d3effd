-- The nodes with their path in the repository; an item at the root (node_path '.') has its name as path.
CREATE VIEW nodes_view AS
  SELECT nodes.*, CASE WHEN node_path = '.' THEN node_name ELSE node_path || '/' || node_name END AS path
  FROM nodes;

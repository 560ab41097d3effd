-- The nodes with their path in the repository; v248 drops this form and v249 creates it with root items fixed.
CREATE VIEW nodes_view AS
  SELECT nodes.*, node_path || '/' || node_name AS path FROM nodes;

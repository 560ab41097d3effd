CREATE VIEW repos_view AS
  SELECT repository_key, type, package_type, created, modified FROM repository_config;

-- A repository without a creation date (0) takes its modification date.
UPDATE repository_config SET created = modified WHERE created = 0;

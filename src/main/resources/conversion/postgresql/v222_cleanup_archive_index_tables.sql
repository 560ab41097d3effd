DROP TABLE indexed_archives_entries;
DROP TABLE indexed_archives;
DROP TABLE archive_paths;
DROP TABLE archive_names;

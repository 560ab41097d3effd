// Stand-in for the maker's library class org.jfrog.converter.model.ChangeLogContext.
package org.jfrog.converter.model;

import java.sql.Connection;

import org.jfrog.converter.DbVersion;
import org.jfrog.storage.DbType;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * What one converter run works on: a connection of its own in auto-commit (the same one on every call; the converter
 * may close it), the database type and the version being applied.
 */
@Getter
@RequiredArgsConstructor
public class ChangeLogContext {
    private final Connection connection;
    private final DbType dbType;
    private final DbVersion dbVersion;
}

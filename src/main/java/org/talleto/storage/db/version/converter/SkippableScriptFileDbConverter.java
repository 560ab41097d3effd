/*
 * Wraps ScriptFileDbConverter so its run conditions can be overridden by a configured skip list:
 * testConditions reports false for a version listed by SkippableVersions, and otherwise defers to
 * the parent's conditions.
 */
package org.talleto.storage.db.version.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.storage.DbType;

@Slf4j
public class SkippableScriptFileDbConverter extends ScriptFileDbConverter {
    @SafeVarargs
    public SkippableScriptFileDbConverter(String file, BiPredicate<Connection, DbType>... conditions) {
        super(file, conditions);
    }

    @SafeVarargs
    public SkippableScriptFileDbConverter(String file, String description, BiPredicate<Connection, DbType>... conditions) {
        super(file, description, conditions);
    }

    public SkippableScriptFileDbConverter(String file) {
        super(file);
    }

    /**
     * Copies the file, description and conditions of an existing converter, adding the skip-list
     * check to them.
     */
    public SkippableScriptFileDbConverter(ScriptFileDbConverter scriptFileDbConverter) {
        super(scriptFileDbConverter.file, scriptFileDbConverter.description(), scriptFileDbConverter.conditions());
    }

    @Override
    public boolean testConditions(ChangeLogContext context) {
        // A listed version returns false before the parent's conditions are evaluated at all.
        if (SkippableVersions.shouldSkipConverter(context.getDbVersion())) {
            return false;
        }
        return parentTestConditions(context);
    }

    /**
     * Gives the parent's check without the skip list.
     */
    public boolean parentTestConditions(ChangeLogContext context) {
        return super.testConditions(context);
    }

}

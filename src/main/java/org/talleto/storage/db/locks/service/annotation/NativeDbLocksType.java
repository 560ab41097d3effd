package org.talleto.storage.db.locks.service.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jfrog.storage.DbType;

/**
 * This annotation supports conditional bean creation based on {@link DbType}.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NativeDbLocksType {

    /**
     * The supported DB native locks type.
     */
    DbType value();
}

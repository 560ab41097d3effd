package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.config.CentralConfigKey;

/**
 * Marks a service that the host program initialises in order and reloads on configuration changes.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Reloadable {

    Class<?> beanClass();

    Class<?>[] initAfter() default {};

    CentralConfigKey[] listenOn() default {};
}

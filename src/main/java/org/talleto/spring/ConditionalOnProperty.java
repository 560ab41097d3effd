/*
 * Spring runs OnPropertyCondition for a type carrying this annotation. The condition reads the
 * annotation's name and havingValue attributes and compares havingValue with the environment
 * property of that name.
 */
package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The annotated bean is registered only when the environment property {@link #name()} equals {@link #havingValue()}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ConditionalOnProperty.OnPropertyCondition.class)
public @interface ConditionalOnProperty {

    String name();

    String havingValue();

    class OnPropertyCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnProperty.class.getName());
            String value = context.getEnvironment().getProperty((String) attributes.get("name"));
            // Calling equals on havingValue means a missing property, read as null, never matches.
            // The match is exact, so "TRUE" or " true" does not equal "true".
            return attributes.get("havingValue").equals(value);
        }
    }
}

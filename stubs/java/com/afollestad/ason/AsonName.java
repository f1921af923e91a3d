/*
 * Stand-in for the com.afollestad.ason library, which the package registries do not serve.
 * Own code on Android's org.json, written from the app's call sites; only what the app uses.
 */
package com.afollestad.ason;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a field the JSON key it is read from and written to, in place of the field's own name
 * (for example {@code @AsonName(name = "entity_id") public String id;}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AsonName {
    String name();
}

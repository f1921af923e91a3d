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
 * Leaves a field out of both serialisation and deserialisation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AsonIgnore {
}

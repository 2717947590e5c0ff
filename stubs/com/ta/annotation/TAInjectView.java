package com.ta.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ThinkAndroid's TAInjectView (com.ta.annotation): marks a view field with its
 * layout id. Nothing injects it here: the screens carrying it assign the fields with findViewById.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TAInjectView {
    int id();
}

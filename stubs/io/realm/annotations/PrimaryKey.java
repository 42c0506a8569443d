/*
 * Stand-in for Realm's @PrimaryKey (Realm runs only on Android): the in-memory store reads it at
 * run time to find an object's key for insert and insertOrUpdate.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}

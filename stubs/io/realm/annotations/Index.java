/*
 * Stand-in for Realm's @Index (Realm runs only on Android): the in-memory store scans its lists,
 * so the mark changes nothing there.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Index {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package mobi.vallefen.helpers;

public class MapMenu {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package co.nordarex.util;

public class LanguageUtils {
}

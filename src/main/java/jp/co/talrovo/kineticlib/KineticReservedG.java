/*
 * Declares an empty abstract class with no fields or methods.
 */
package jp.co.talrovo.kineticlib;

public abstract class KineticReservedG {
}

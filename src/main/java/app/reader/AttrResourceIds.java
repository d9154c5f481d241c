/*
 * Holds a one-element styleable attribute array and an assignable static int field.
 */
package app.reader;

public abstract class AttrResourceIds {
    public static int[] styleableValues = new int[] {
        2130969337,
    };
    public static int styleableValuesId;
}

/*
 * Bundles a public Value array with a public int valueNumber.
 */
package electro.entities;

public class ValueSet {
    public Value[] values;
    public int valueNumber;
}

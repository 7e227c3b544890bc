/*
 * Holds an int value with a float ub that ValueReverseComparator sorts on.
 */
package electro.entities;

public class Value {
    public int value;
    public float ub;
}

/*
 * Orders Value objects by descending ub, so a sort puts the largest ub first; equal ub compare as
 * 0.
 */
package electro.entities;

import java.util.Comparator;

public class ValueReverseComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        Value v1 = ((Value) o1);
        Value v2 = ((Value) o2);
        if (v1.ub < v2.ub) {
            return 1;
        } else if (v1.ub > v2.ub) {
            return -1;
        } else {
            return 0;
        }
    }
}

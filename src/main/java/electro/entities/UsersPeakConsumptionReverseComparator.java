/*
 * Orders PowerUsers by descending peak consumption, so a sort puts the highest individual peak
 * first and equal peaks compare as 0.
 */
package electro.entities;

import java.util.Comparator;

public class UsersPeakConsumptionReverseComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        float max1 = ((PowerUser)(o1)).getMaxConsumption();
        float max2 = ((PowerUser)(o2)).getMaxConsumption();
        if (max1 > max2) {
            return -1;
        } else if (max1 < max2) {
            return 1;
        } else {
            return 0;
        }
    
    }
}

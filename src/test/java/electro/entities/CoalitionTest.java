/*
 * Checks Coalition's cap on summed usage per interval, the sums, peak and LDF it keeps across push
 * and pop, and its refusal of users with another interval count.
 */
package electro.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import electro.exceptions.TimeIntervalsNumberMismatchException;

import java.awt.Color;

import org.junit.jupiter.api.Test;

public class CoalitionTest {

    private static PowerUser user(float... usage) {
        return new PowerUser(usage, Color.RED);
    }

    @Test
    public void canBeAddedKeepsEveryIntervalUnderTheCap() throws Exception {
        // With a cap of 10, (7,2) plus (3,8) gives (10,10) and is accepted, so the cap is
        // inclusive; (7,2) plus (4,1) puts 11 in the first interval and is refused.
        Coalition c = new Coalition(10, 2, 3);
        c.push(user(7, 2));
        assertTrue(c.canBeAdded(user(3, 8)));
        assertFalse(c.canBeAdded(user(4, 1)));
    }

    @Test
    public void pushAndPopKeepSumsPeakAndLDF() throws Exception {
        Coalition c = new Coalition(24, 2, 3);
        assertEquals(1, c.LDF());
        // (7,2) and (4,6) sum to (11,8): the peak is 11, the users' own peaks add to 7+6=13, and
        // LDF is 13/11.
        c.push(user(7, 2));
        c.push(user(4, 6));
        assertEquals(11, c.getMaxConsumption());
        assertEquals(13, c.getSumOfMaximums());
        assertEquals(13f / 11, c.LDF(), 1e-6);
        // pop drops the last user pushed, (4,6), leaving peak 7 and LDF 7/7 = 1.
        c.pop();
        assertEquals(7, c.getMaxConsumption());
        assertEquals(1, c.LDF());
        // after the pop, the next push must add to the remaining user's sums only
        c.push(user(1, 9));
        assertEquals(11, c.getMaxConsumption());
        assertEquals(2, c.numberOfUsers());
    }

    @Test
    public void userOfAnotherIntervalCountIsRefused() {
        Coalition c = new Coalition(10, 2, 3);
        assertThrows(TimeIntervalsNumberMismatchException.class, () -> c.canBeAdded(user(1, 2, 3)));
        assertThrows(TimeIntervalsNumberMismatchException.class, () -> c.push(user(1)));
    }
}

/*
 * Keeps a stack of PowerUsers and caches their combined per-interval consumption level by level,
 * where level k of cumulative, currentMaxConsumption and sumOfMaximums describes the first k
 * users. push builds level k+1 from level k, while pop and clear only lower usersNumber and leave
 * stale levels for the next push to overwrite. The consumption queries read the level at
 * usersNumber.
 */
package electro.entities;

import electro.exceptions.TimeIntervalsNumberMismatchException;

import java.util.EmptyStackException;

public class Coalition {
    private PowerUser[] users;
    private int usersNumber;
    private final float maxConsumptionAllowed;
    /**
     * cumulative[k][t] is the summed usage of the first k users at interval t; row 0 is the empty
     * coalition and stays all zero.
     */
    private float[][] cumulative;
    /**
     * currentMaxConsumption[k] is the peak over all intervals of cumulative[k].
     */
    private float[] currentMaxConsumption;
    private final int intervals;
    private final int maxUsersNumber;
    /**
     * sumOfMaximums[k] adds up the individual peaks of the first k users, whenever each of those
     * peaks occurs.
     */
    private float[] sumOfMaximums;

    public Coalition(float max, int timeIntervals, int maxUsers) {
        users = new PowerUser[maxUsers];
        cumulative = new float[maxUsers + 1][timeIntervals];
        currentMaxConsumption = new float[maxUsers + 1];
        sumOfMaximums = new float[maxUsers + 1];
        usersNumber = 0;
        maxConsumptionAllowed = max;
        for (int i = 0; i < timeIntervals; ++i)
            cumulative[0][i] = 0;
        intervals = timeIntervals;
        maxUsersNumber = maxUsers;
        currentMaxConsumption[0] = 0;
        sumOfMaximums[0] = 0;
    }

    public final int numberOfUsers() {
        return usersNumber;
    }

    public PowerUser getUser(int index) {
        if (index >= 0 && index < usersNumber) {
            return users[index];
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final float getMaxConsumptionAllowed() {
        return maxConsumptionAllowed;
    }

    public final float getMaxConsumption() {
        return currentMaxConsumption[usersNumber];
    }

    public final float getSumOfMaximums() {
        return sumOfMaximums[usersNumber];
    }

    /**
     * Ratio of the sum of individual peaks to the coalition's peak: peaks 3 and 5 at different
     * times with a combined peak of 6 give 8 / 6 ≈ 1.33. An empty coalition, or a combined peak of
     * zero or less, yields 1.
     */
    public final float LDF() {
        if (currentMaxConsumption[usersNumber] > 0) {
            return sumOfMaximums[usersNumber] / currentMaxConsumption[usersNumber];
        } else {
            return 1;
        }
    }

    public final void clear() {
        usersNumber = 0;
    }

    public final boolean canBeAdded(PowerUser u)
            throws TimeIntervalsNumberMismatchException {
        if (u.timeIntervalNumber() != intervals) {
            throw new TimeIntervalsNumberMismatchException();
        } else {
            float[] usage = u.getUsages();
            for (int i = 0; i < intervals; ++i) {
                // Uses the cached sums of the current level, so the check takes one pass over the
                // intervals and pushes nothing.
                if (cumulative[usersNumber][i] + usage[i] > maxConsumptionAllowed) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean isAValidCoalition() {
        return currentMaxConsumption[usersNumber] <= maxConsumptionAllowed;
    }

    public final void push(PowerUser u) throws TimeIntervalsNumberMismatchException {
        // A full stack ignores the push silently, without throwing.
        if (usersNumber >= maxUsersNumber) {
            return;
        }
        if (u.timeIntervalNumber() != intervals) {
            throw new TimeIntervalsNumberMismatchException();
        } else {
            users[usersNumber] = u;
            ++usersNumber;
            float max = Float.NEGATIVE_INFINITY;
            float val;
            float[] usage = u.getUsages();
            for (int i = 0; i < intervals; ++i) {
                // Builds the new row from the previous one, so a level left behind by pop is fully
                // overwritten here.
                val = cumulative[usersNumber - 1][i] + usage[i];
                if (val > max) {
                    max = val;
                }
                cumulative[usersNumber][i] = val;
            }
            currentMaxConsumption[usersNumber] = max;
            sumOfMaximums[usersNumber] = sumOfMaximums[usersNumber - 1] + u.getMaxConsumption();
        }
    }

    public final void pop() throws EmptyStackException {
        if (usersNumber == 0) {
            throw new EmptyStackException();
        } else {
            --usersNumber;
        }
    }

    public final PowerUser peek() throws EmptyStackException {
        if (usersNumber > 0) {
            return users[usersNumber - 1];
        } else {
            throw new EmptyStackException();
        }
    }
}

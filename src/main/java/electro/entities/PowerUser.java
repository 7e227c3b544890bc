/*
 * Holds one user's power usage per time interval, copied from a list or array, along with the
 * indexes of its highest and lowest readings, a display color and an integer id. Ids come from a
 * static counter that is incremented under a shared lock during construction. clone builds a new
 * object but restores the counter and copies the id, so the clone carries the same id. Coalition
 * reads the raw usage array through getUsages to add users without copying.
 */
package electro.entities;

import java.awt.Color;
import java.util.ArrayList;

public class PowerUser {

    /**
     * Next id to hand out; resetUserNumbering sets it back to 0, so the next user created gets id
     * 0.
     */
    private static int counter = 0;
    private static final Object mutex = new Object();
    private float[] powerUsage;
    private Color col;
    private final int intervals;
    private int userId;
    private int maxConsumptionTime;
    private int minConsumptionTime;

    public PowerUser(ArrayList<Float> newUserPowerUsage, Color c) {
        int i;
        
        intervals = newUserPowerUsage.size();
        powerUsage = new float[intervals];
        maxConsumptionTime = -1;
        minConsumptionTime = -1;
        float maxConsumption = Float.NEGATIVE_INFINITY;
        float minConsumption = Float.POSITIVE_INFINITY;

        for (i=0; i < intervals; ++i) {
            powerUsage[i] = newUserPowerUsage.get(i);
            // Strict comparisons keep the first interval on ties; with no intervals both indexes
            // stay -1 and getMaxConsumption throws.
            if (powerUsage[i] > maxConsumption) {
                maxConsumption = powerUsage[i];
                maxConsumptionTime = i;
            }
            if (powerUsage[i] < minConsumption) {
                minConsumption = powerUsage[i];
                minConsumptionTime = i;
            }
        }
        col = c;

        synchronized (mutex) {
            userId = counter;
            ++counter;
        }
    }

    public PowerUser(float[] newUserPowerUsage, Color c) {
        int i;
        
        intervals = newUserPowerUsage.length;
        powerUsage = new float[intervals];
        maxConsumptionTime = -1;
        minConsumptionTime = -1;
        float maxConsumption = Float.NEGATIVE_INFINITY;
        float minConsumption = Float.POSITIVE_INFINITY;

        for (i = 0; i < intervals; ++i) {
            powerUsage[i] = newUserPowerUsage[i];
            if (powerUsage[i] > maxConsumption) {
                maxConsumption = powerUsage[i];
                maxConsumptionTime = i;
            }
            if (powerUsage[i] < minConsumption) {
                minConsumption = powerUsage[i];
                minConsumptionTime = i;
            }
        }
        col = c;

        synchronized (mutex) {
            userId = counter;
            ++counter;
        }
    }

    public int getUserId() {
        return userId;
    }

    public int timeIntervalNumber() {
        return intervals;
    }

    public final float usageAtTime(int time) {
        if (time >= 0 && time < intervals) {
            return powerUsage[time];
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Returns the stored array itself, not a copy, so writes by a caller change this user's data.
     */
    protected float[] getUsages() {
        return powerUsage;
    }

    /**
     * Orders by interval count first, then lexicographically by usage: [1, 5] sorts before [2, 0]
     * because the first differing interval decides.
     */
    public int compareValueTo(PowerUser u) {
        if (intervals != u.intervals) {
            if (intervals < u.intervals)
            {
                return -1;
            }
            else
            {
                return 1;
            }
        } else {
            for (int i = 0; i < intervals; ++i) {
                if (powerUsage[i] < u.powerUsage[i]) {
                    return -1;
                } else if (powerUsage[i] > u.powerUsage[i]) {
                    return 1;
                }
            }
            return 0;
        }
    }

    public void setColor(Color c) {
        col = c;
    }

    public Color getColor() {
        return col;
    }

    public final float getMaxConsumption() {
        return powerUsage[maxConsumptionTime];
    }

    public final float getMinConsumption() {
        return powerUsage[minConsumptionTime];
    }

    @Override
    public PowerUser clone() {
        PowerUser res;

        // Holding the lock across construction and the decrement keeps another thread from taking
        // an id in between, so the counter ends where it started.
        synchronized (mutex) {
            res = new PowerUser(powerUsage, col);
            //force same id...
            res.userId = userId;
            //restore counter
            --counter;
        }

        return res;
    }

    public static void resetUserNumbering() {
        counter = 0;
    }
}

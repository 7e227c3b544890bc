package electro.core;

import electro.entities.Coalition;
import electro.entities.PowerUser;
import electro.entities.UsersPeakConsumptionReverseComparator;
import electro.entities.Value;
import electro.entities.ValueReverseComparator;
import electro.entities.ValueSet;
import electro.exceptions.FinishedException;
import electro.exceptions.TimeIntervalsNumberMismatchException;
import electro.view.MainWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

public class Coalizer implements Runnable {

    private static final int PROGRESS_BAR_VARIABLE_NUMBER = 6;

    private int n;
    private PowerUser[] u;
    private Coalition[] coalitions;
    private int[] variableOrder;
    private int[] assignments;
    private BitSet assignedVariables;
    private BitSet[] forbiddenValues;
    private BitSet[] forbiddenValuesAtLevel;
    private int level;
    private int currentVariableIndex;
    private int currentVariableValue;
    private int[] currentVariableValueIndices;
    private float lowerBound;
    private int[] maxValueAllowedAtLevel;
    private int[] bestSolution;
    private MainWindow window;
    private ArrayList<PowerUser> users;
    private float coalitionSize;
    private int coalitionNumber;
    private volatile boolean stop;
    private int threadCount;
    private ValueSet values[];
    private ValueReverseComparator valueReverseComparator;
    private float minUserConsumption[];
    private float maxUserConsumption[];
    private float coalitionsMaxConsumptions[];

    /**
     * This method initializes the coalizer object. It takes the following
     * parameters: - 'usersArray' - users for whom we seek coalitions. Users are
     * cloned so that we avoid changing the original users. - 'coalitionSize' -
     * size of the coalition. - 'coalitionNumber' - number of coalitions to
     * look for - 'w' - reference to the parent frame where the results should
     * be displayed
     *
     * @param usersArray
     * @param coalitionSizeParam
     * @param coalitionNumberParam
     * @param w
     * @throws TimeIntervalsNumberMismatchException
     */
    public Coalizer(ArrayList<PowerUser> usersArray, float coalitionSizeParam,
            int coalitionNumberParam,
            MainWindow w) throws TimeIntervalsNumberMismatchException {
        this.window = w;
        users = new ArrayList<>();
        for (int i = 0; i < usersArray.size(); ++i) {
            // Cloned so that coalition pushes never change the caller's users.
            users.add(usersArray.get(i).clone());
        }
        coalitionsMaxConsumptions = new float[coalitionNumberParam];
        coalitionSize = coalitionSizeParam;
        coalitionNumber = coalitionNumberParam;
        initialize();
        stop = true;
        threadCount = 0;
        valueReverseComparator = new ValueReverseComparator();
    }

    private void initialize() throws TimeIntervalsNumberMismatchException {
        n = users.size();
        if (n == 0) {
            return;
        }
        int timeIntervals = users.get(0).timeIntervalNumber();
        coalitions = new Coalition[coalitionNumber];
        for (int i = 0; i < coalitionNumber; ++i) {
            coalitions[i] = new Coalition(coalitionSize, timeIntervals, n);
        }
        u = new PowerUser[n];
        minUserConsumption = new float[n];
        maxUserConsumption = new float[n];
        // Start value for the best summed LDF. A complete assignment is recorded only when it
        // beats this value, and candidate values whose bound does not exceed it are dropped.
        lowerBound = coalitionNumber - 1;
        // we copy the array of users to 'u' and order them by peak
        // consumption
        for (int i = 0; i < n; ++i) {
            u[i] = users.get(i);
            // All users must have as many time intervals as the first one.
            if (u[i].timeIntervalNumber() != timeIntervals) {
                throw new TimeIntervalsNumberMismatchException();
            }
        }
        // bestSolution and assignments are indexed by position in this sorted array, so the sort
        // must happen before any assignment is made.
        Arrays.sort(u, new UsersPeakConsumptionReverseComparator());
        // upperBound() reads these by the same sorted position.
        for (int i = 0; i < n; ++i) {
            minUserConsumption[i] = u[i].getMinConsumption();
            maxUserConsumption[i] = u[i].getMaxConsumption();
        }
        // we initialize other data structures
        assignments = new int[n];
        forbiddenValues = new BitSet[n];
        forbiddenValuesAtLevel = new BitSet[n];
        bestSolution = new int[n];
        // -1 marks that no solution has been found yet
        bestSolution[0] = -1;
        for (int i = 0; i < n; ++i) {
            forbiddenValues[i] = new BitSet();
            // we set assignments to -1
            assignments[i] = -1;
            forbiddenValuesAtLevel[i] = new BitSet();
        }
        currentVariableValue = -1;
        assignedVariables = new BitSet();
        maxValueAllowedAtLevel = new int[n];
        variableOrder = new int[n];
        currentVariableIndex = 0;
        // User 0 is fixed at level 0 and may only go to coalition 0. Coalitions are
        // interchangeable, so other placements would repeat the same partitions.
        assignedVariables.set(currentVariableIndex);
        variableOrder[0] = currentVariableIndex;
        level = 0;
        maxValueAllowedAtLevel[0] = 0;
        // reserve memory for 'values' array
        values = new ValueSet[n];
        for (int i = 0; i < n; ++i) {
            values[i] = new ValueSet();
            values[i].values = new Value[coalitionNumber];
            values[i].valueNumber = 0;
            for (int j = 0; j < coalitionNumber; ++j) {
                values[i].values[j] = new Value();
            }
        }
        currentVariableValueIndices = new int[n];
        currentVariableValueIndices[0] = -1;
        if (coalitions[0].canBeAdded(u[0])) {
            values[0].valueNumber = 1;
            values[0].values[0].value = 0;
            values[0].values[0].ub = Float.POSITIVE_INFINITY;
        } else {
            // With no value at level 0, the first backtrack() throws FinishedException and
            // coalize() returns null.
            values[0].valueNumber = 0;
        }
        System.gc();
    }

    /**
     * This method does the effective coalizing. It returns the array list of
     * coalitions found. If no solution could be found, null is returned.
     *
     * @return List of found coalitions
     * @throws TimeIntervalsNumberMismatchException
     */
    private ArrayList<Coalition> coalize() throws TimeIntervalsNumberMismatchException {
        if (users.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<Coalition> result = new ArrayList<>();
        // Re-run because the previous coalize() call released these structures.
        initialize();
        try {
            // Order matters: forwardCheck() uses the value just pushed, and the next variable's
            // candidates depend on those forbidden values. stop() ends the loop after the current
            // step and keeps the best solution so far.
            while (!stop) {
                chooseNewValueOrBacktrack();
                forwardCheck();
                chooseNextVariableToInstantiate();
            }

        } catch (FinishedException ex) {
        }
        if (bestSolution[0] == -1) {
            // no solution was found
            result = null;
        } else {
            // we copy the solution to 'result'
            for (int i = 0; i < coalitionNumber; ++i) {
                coalitions[i].clear();
            }
            for (int i = 0; i < n; ++i) {
                coalitions[bestSolution[i]].push(u[i]);
            }
            for (int i = 0; i < coalitionNumber; ++i) {
                // Empty coalitions are left out of the result.
                if (coalitions[i].numberOfUsers() > 0) {
                    result.add(coalitions[i]);
                }
            }
        }
        // we release memory
        n = 0;
        u = null;
        coalitions = null;
        variableOrder = null;
        assignments = null;
        assignedVariables = null;
        forbiddenValues = null;
        forbiddenValuesAtLevel = null;
        level = 0;
        currentVariableIndex = 0;
        currentVariableValue = 0;
        lowerBound = 0;
        maxValueAllowedAtLevel = null;
        bestSolution = null;
        System.gc();

        stop = true;

        return result;
    }

    /**
     * This method allows the algorithm to choose a new value for the current
     * variable. It also performs backtracking to other variables if needed.
     *
     * @throws FinishedException
     */
    private void chooseNewValueOrBacktrack() throws FinishedException {

        while (true) {
            // -1 means this variable was just chosen and nothing is pushed yet. Otherwise its
            // previous value is popped and what that value forbade is undone.
            if (currentVariableValue != -1) {
                coalitions[currentVariableValue].pop();
                // restore all the forward checked values
                restoreForbiddenValuesAtThisLevel();
            }
            int valueIndex = currentVariableValueIndices[currentVariableIndex] + 1;
            // take the next value only if it may improve the LDF
            if (valueIndex < values[currentVariableIndex].valueNumber
                    && values[currentVariableIndex].values[valueIndex].ub > lowerBound) {
                int newValue = values[currentVariableIndex].values[valueIndex].value;
                assignments[currentVariableIndex] = newValue;
                try {
                    coalitions[newValue].push(u[currentVariableIndex]);
                } catch (TimeIntervalsNumberMismatchException ex) {
                }
                currentVariableValue = newValue;
                // update the progress bar if we are at the specified level
                if (level == PROGRESS_BAR_VARIABLE_NUMBER) {
                    // Mixed-radix fraction of the value indices at levels 1..6. With 4 values at
                    // index 1 and then 2 values at index 1, this gives 1/4 + 1/4*1/2 = 0.375.
                    float progress = 0;
                    float section = 1;
                    for (int i = 1; i <= PROGRESS_BAR_VARIABLE_NUMBER; ++i) {
                        progress += section
                                * currentVariableValueIndices[variableOrder[i]]
                                / values[variableOrder[i]].valueNumber;
                        section /= values[variableOrder[i]].valueNumber;
                    }
                    if (window != null) {
                        window.updateProgressBar((int) (progress * 100));
                    }
                }
                // Stored after the progress computation, which reads the previous index.
                currentVariableValueIndices[currentVariableIndex] = valueIndex;
                return;
            }
            backtrack();
        }
    }

    // this method is backtracking to the previous level
    private void backtrack() throws FinishedException {
        // Level 0 has no values left, so the whole search is finished.
        if (level == 0) {
            throw new FinishedException();
        }
        assignedVariables.clear(currentVariableIndex);
        assignments[currentVariableIndex] = -1;
        --level;
        currentVariableIndex = variableOrder[level];
        // Keeping the previous variable's value lets the next call pop it from its coalition and
        // restore what it forbade.
        currentVariableValue = assignments[currentVariableIndex];
    }

    // forbids the current value for unassigned variables that no longer fit
    // into the current coalition
    private void forwardCheck() {
        for (int variableIndex = 0; variableIndex < n; ++variableIndex) {
            if (!assignedVariables.get(variableIndex)) {
                try {
                    // Only newly forbidden values are recorded for this level. Restoring therefore
                    // never clears a value that an earlier level forbade.
                    if (!forbiddenValues[variableIndex].get(currentVariableValue)
                            && !coalitions[currentVariableValue].canBeAdded(u[variableIndex])) {
                        forbiddenValues[variableIndex].set(currentVariableValue);
                        // Records which users this level affected so the restore can undo exactly
                        // them.
                        forbiddenValuesAtLevel[level].set(variableIndex);
                    }
                } catch (TimeIntervalsNumberMismatchException ex) {
                }
            }
        }
    }

    // this method restores the values forbidden by assigning
    // the 'currentVariableValue' at the 'level'
    private void restoreForbiddenValuesAtThisLevel() {
        if (!forbiddenValuesAtLevel[level].isEmpty()) {
            int cleared = 0, variable = 0;
            int totalToClear = forbiddenValuesAtLevel[level].cardinality();
            // Stops once all recorded users are cleared instead of scanning every index. Must run
            // while currentVariableValue still holds the value being undone.
            while (cleared < totalToClear) {
                if (forbiddenValuesAtLevel[level].get(variable)) {
                    forbiddenValues[variable].clear(currentVariableValue);
                    ++cleared;
                }
                ++variable;
            }
            forbiddenValuesAtLevel[level].clear();
        }
    }

    // the following method chooses the next variable to instantiate
    // using the Min-dom heuristics
    private void chooseNextVariableToInstantiate() {
        for (int i = 0; i < n; ++i) {
            if (!assignedVariables.get(i)) {
                // we found an unassigned variable and save its index in the
                // order list of variables
                int best = i;
                int bestForbiddenValues = forbiddenValues[i].cardinality();
                // Min-dom: keeps the unassigned user with the most forbidden coalitions. On ties
                // it keeps the lowest index, which is the earlier user in peak order. The inner
                // loop reuses i and the method returns, so the outer loop runs only until the
                // first unassigned user.
                for (++i; i < n; ++i) {
                    if (!assignedVariables.get(i)
                        && forbiddenValues[i].cardinality() > bestForbiddenValues) {
                        best = i;
                        bestForbiddenValues = forbiddenValues[i].cardinality();
                    }
                }
                ++level;
                variableOrder[level] = best;
                currentVariableIndex = best;
                currentVariableValue = -1;
                // Symmetry breaking: a user may join any coalition already in use or the next
                // unused one. If earlier levels used 0 and 1, this level may pick 0..2, capped at
                // the last coalition.
                maxValueAllowedAtLevel[level] = Math.min(coalitions.length - 1, 
                                                Math.max(
                                                        maxValueAllowedAtLevel[level - 1],
                                                        assignments[variableOrder[level - 1]] + 1));
                assignedVariables.set(currentVariableIndex);
                int counter = 0;
                // Each allowed coalition is pushed just long enough to compute the bound. If the
                // bound does not beat lowerBound, counter is not advanced and the next candidate
                // overwrites that slot.
                for (int j = 0; j <= maxValueAllowedAtLevel[level]; ++j) {
                    if (!forbiddenValues[currentVariableIndex].get(j)) {
                        try {
                            coalitions[j].push(u[currentVariableIndex]);
                            values[currentVariableIndex].values[counter].ub = upperBound();
                            values[currentVariableIndex].values[counter].value = j;
                            if (values[currentVariableIndex].values[counter].ub
                                > lowerBound) {
                                ++counter;
                            }
                            coalitions[j].pop();
                        } catch (TimeIntervalsNumberMismatchException ex) {
                        }
                    }
                }
                values[currentVariableIndex].valueNumber = counter;
                // The bound test in chooseNewValueOrBacktrack abandons this variable at the first
                // value whose bound fails, so this order decides which values are ever tried.
                Arrays.sort(
                        values[currentVariableIndex].values,
                        0, values[currentVariableIndex].valueNumber,
                        valueReverseComparator);
                currentVariableValueIndices[currentVariableIndex] = -1;
                return;
            }
        }

        // if we get here, all the values are assigned, so we might have found a solution
        // better than the best cost found yet
        float solutionValue = computeValue(); // this is LDF
        // Strict comparison, so an equal-valued solution does not replace the stored one.
        if (solutionValue > lowerBound) {
            // we have a better solution
            lowerBound = solutionValue;
            for (int i = 0; i < n; ++i) {
                bestSolution[i] = assignments[i];
            }
            if (window != null) {
                // show the new solution in the UI
                window.showSolution(coalitions);
            }
        }
    }

    private float upperBound() {
        float ub = 0;
        for (int i = 0; i < coalitionNumber; ++i) {
            ub += coalitions[i].LDF();
            // Cached so the per-user scan below does not query each coalition repeatedly.
            coalitionsMaxConsumptions[i] = coalitions[i].getMaxConsumption();
        }
        float minMax = Float.POSITIVE_INFINITY;
        for (int i = 0; i < n; ++i) {
            if (!assignedVariables.get(i)) {
                if (maxUserConsumption[i] < minMax) {
                    minMax = maxUserConsumption[i];
                }
            }
        }
        // No unassigned users remain, so the bound is the exact summed LDF.
        if (minMax == Float.POSITIVE_INFINITY) {
            return ub;
        }
        float sumOfIncrements = 0;
        for (int i = 0; i < n; ++i) {
            if (!assignedVariables.get(i)) {
                boolean found = false;
                float min = Float.POSITIVE_INFINITY;
                for (int j = 0; j < coalitionNumber; ++j) {
                    if (forbiddenValues[i].get(j)) {
                        continue;
                    } else {
                        found = true;
                    }
                    // An empty coalition is estimated with the smallest peak among unassigned
                    // users.
                    if (coalitions[j].numberOfUsers() == 0) {
                        min = minMax;
                    } else {
                        min = coalitionsMaxConsumptions[j];
                    }
                    for (++j; j < coalitionNumber; ++j) {
                        if (forbiddenValues[i].get(j)) {
                            continue;
                        }
                        if (coalitions[j].numberOfUsers() == 0) {
                            if (minMax < min) {
                                min = minMax;
                            }
                        } else {
                            if (coalitionsMaxConsumptions[j] < min) {
                                min = coalitionsMaxConsumptions[j];
                            }
                        }
                    }
                    break;
                }
                if (!found) {
                    // we cannot assign user i to any coalition (we are left with
                    // unassigned users)
                    return -1;
                }
                // Optimistic LDF gain for placing user i. Example: max 10, min 2, smallest peak 6
                // gives (10-2)/max(8,10) = 0.8.
                sumOfIncrements += (maxUserConsumption[i] - minUserConsumption[i])
                    / Math.max(min + minUserConsumption[i], maxUserConsumption[i]);
            }
        }

        return ub + sumOfIncrements;
    }

    /**
     * This method computes the value function of the current coalitions
     *
     * @return - the sum of the LDF of all coalitions
     */
    private float computeValue() {
        float value = 0;
        for (int i = 0; i < coalitionNumber; ++i) {
            value += coalitions[i].LDF();
        }

        return value;
    }

    @Override
    public void run() {
        ArrayList<Coalition> solution = null;
        boolean executed = false;
        synchronized (this) {
            // Only one search runs per object at a time; a second run() returns at once.
            if (threadCount != 0) {
                return;
            } else {
                ++threadCount;
            }
        }

        try {
            stop = false;
            solution = coalize();
            executed = true;
        } catch (TimeIntervalsNumberMismatchException e) {
        }

        synchronized (this) {
            --threadCount;
        }

        // if coalize() finished as expected, we call the following method
        if (executed && window != null) {
            window.saveSolution(solution);
            float LDF = 0;
            int i = 0;
            if (solution != null) {
                for (i = 0; i < solution.size(); ++i) {
                    LDF += solution.get(i).LDF();
                }
            }
            // Each coalition absent from the result, or all of them when solution is null, counts
            // as 1 in the printed LDF.
            for (; i < coalitionNumber; ++i) {
                LDF += 1;
            }       
            System.out.println("Optimum LDF: " + LDF);
        }
        if (window != null) {
            // Called even when coalize() threw, so the window is always notified.
            window.done();
        }
    }

    public void start() {
        Thread t = new Thread(this);
        t.start();
    }

    public void stop() {
        stop = true;
    }
}

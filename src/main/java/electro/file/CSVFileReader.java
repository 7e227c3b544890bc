/*
 * Reads power users from a comma-separated file in which the first line names the columns and each
 * later line is one row, then filters the rows into PowerUser objects. A file is opened on
 * construction or through openFile, read consumes it from the current position to the end, and
 * close releases it. After close, read throws IOException until openFile is called again.
 * Splitting is a plain cut at every comma, with no quoting.
 */
package electro.file;

import electro.entities.PowerUser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Provides reading functionalities to extract data from a certain number of
 * users stored in a CSV file.
 * 
 */
public class CSVFileReader {

    private FileReader fr;
    private BufferedReader br;

    public CSVFileReader(String filename)
            throws FileNotFoundException {
        fr = null;
        br = null;
        openFile(filename);
    }

    public final void openFile(String filename)
            throws FileNotFoundException {
        // Reopening closes the previous file first, so this object holds only one open reader at a
        // time.
        if (fr != null || br != null) {
            close();
        }
        fr = new FileReader(filename);
        br = new BufferedReader(fr);
    }

    public ArrayList<PowerUser> read(int maxUsersNumber)
            throws IOException {
        if (br == null) {
            throw new IOException();
        } else {
            PowerUser.resetUserNumbering();
            // On an empty file readLine returns null here, so a header line is required.
            String line = br.readLine();
            ArrayList<String> colNames = new ArrayList<String>();
            int previousI = 0;
            int i;
            for (i = 0; i < line.length(); ++i) {
                if (line.charAt(i) == ',') {
                    colNames.add(line.substring(previousI, i));
                    previousI = i + 1;
                }
            }
            colNames.add(line.substring(previousI, line.length()));
            // there are colNames.size() columns
            int userIdColumn = colNames.indexOf("Meter Serial No");
            BitSet dataColumns = new BitSet();
            for (i = 0; i < colNames.size(); ++i) {
                // Every column whose name contains DIP holds one interval's reading, in header
                // order.
                if (colNames.get(i).contains("DIP")) {
                    dataColumns.set(i);
                }
            }
            ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();
            i = 0;
            while (true) {
                previousI = 0;
                line = br.readLine();
                if (line == null) {
                    break;
                }
                values.add(new ArrayList<String>());
                for (int j = 0; j < line.length(); ++j) {
                    if (line.charAt(j) == ',') {
                        values.get(i).add(line.substring(previousI, j));
                        previousI = j + 1;
                    }
                }
                values.get(i).add(line.substring(previousI, line.length()));
                ++i;
            }

            // clean data
            String lastUserId = "";
            boolean newId = false;
            float lastVal = -1;
            float val = -1;
            boolean valid = true;
            ArrayList<Float> user;
            ArrayList<PowerUser> users = new ArrayList<PowerUser>();
            Color c;
            int usersNumber = 0;
            for (i = 0; i < values.size(); ++i) {
                // A row counts as a new user whenever its id differs from the previous row's, so
                // the rows of one meter need to be contiguous.
                if (values.get(i).get(userIdColumn).compareTo(lastUserId) != 0) {
                    newId = true;
                    lastUserId = values.get(i).get(userIdColumn);
                }
                // Only the first valid row of each id becomes a user. After a success newId is
                // cleared, so later rows with that id are skipped, whereas after a rejected row
                // newId stays set and the next row of the same id is tried.
                if (newId) {
                    valid = true;
                    lastVal = -1;
                    val = -1;
                    for (int j = 0; j < colNames.size(); ++j) {
                        if (dataColumns.get(j)) {
                            lastVal = val;
                            val = new Float(values.get(i).get(j));
                            // A value of -1 marks the first reading. Each reading must be positive
                            // and differ from the previous one by at most five times itself: 10
                            // then 1 gives |(1 - 10) / 1| = 9, which rejects the row.
                            if (lastVal != -1) {
                                if (val <= 0 || Math.abs((val - lastVal) / val) > 5) {
                                    valid = false;
                                    break;
                                }
                            } else if (val <= 0) {
                                valid = false;
                                break;
                            }
                        }
                    }
                    if (valid) {
                        user = new ArrayList<Float>();
                        for (int j = 0; j < colNames.size(); ++j) {
                            if (dataColumns.get(j)) {
                                user.add(new Float(values.get(i).get(j)));
                            }
                        }
                        // Spreads hues evenly over the requested count: the user at index 2 of 10
                        // gets hue 0.2.
                        c = Color.getHSBColor((float) usersNumber / maxUsersNumber, 1, 1);
                        users.add(new PowerUser(user, c));
                        ++usersNumber;
                        if (usersNumber >= maxUsersNumber) {
                            break;
                        }
                        newId = false;
                    }
                }
            }
            return users;
        }
    }

    public void close() {
        try {
            br.close();
            fr.close();
        } catch (IOException ex) {
            //do nothing
        }
        br = null;
        fr = null;
    }
}

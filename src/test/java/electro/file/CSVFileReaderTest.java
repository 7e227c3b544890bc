/*
 * Writes a small CSV and checks which rows CSVFileReader turns into users: one user per meter,
 * taken from the first row it accepts, with the DIP columns found by header name though Date
 * stands between them, and no more users than asked for.
 */
package electro.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import electro.entities.PowerUser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CSVFileReaderTest {

    /**
     * Copies each interval's usage out so the whole profile can be compared with
     * assertArrayEquals.
     */
    private static float[] usages(PowerUser u) {
        float[] res = new float[u.timeIntervalNumber()];
        for (int t = 0; t < res.length; t++) {
            res[t] = u.usageAtTime(t);
        }
        return res;
    }

    @Test
    public void readsFirstValidRowOfEachMeterUpToTheMaximum(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("users.csv");
        Files.writeString(csv, String.join("\n",
                "DIP 1,Meter Serial No,Date,DIP 2",
                "1,A,d1,2",
                "3,A,d2,4",   // second valid row of A: skipped
                "0,B,d1,5",   // a value of 0: the next row of B is tried
                "10,B,d2,1",  // step |(1 - 10) / 1| = 9 > 5: rejected too
                "6,B,d3,7",
                "8,C,d1,9",
                "5,D,d1,5")); // past the maximum of 3 users

        CSVFileReader reader = new CSVFileReader(csv.toString());
        ArrayList<PowerUser> users = reader.read(3);
        // The users returned stay usable after the reader is closed.
        reader.close();

        assertEquals(3, users.size());
        assertArrayEquals(new float[] {1, 2}, usages(users.get(0)));
        assertArrayEquals(new float[] {6, 7}, usages(users.get(1)));
        assertArrayEquals(new float[] {8, 9}, usages(users.get(2)));
        // The third user loaded is expected to have id 2, its zero-based place in the result.
        assertEquals(2, users.get(2).getUserId());
    }
}

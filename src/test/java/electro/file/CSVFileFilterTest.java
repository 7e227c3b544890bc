/*
 * Checks that the filter accepts a folder and a .csv name whatever its case, and refuses another
 * extension.
 */
package electro.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CSVFileFilterTest {

    @Test
    public void acceptsCsvFilesAndFoldersOnly(@TempDir Path dir) {
        CSVFileFilter filter = new CSVFileFilter();
        // Upper case passes because the name is lowercased before the suffix is checked.
        assertTrue(filter.accept(new File(dir.toFile(), "users.CSV")));
        assertTrue(filter.accept(dir.toFile()));
        assertFalse(filter.accept(new File(dir.toFile(), "users.txt")));
    }
}

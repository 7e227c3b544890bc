package electro.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter for the CSV file chooser. Folders are accepted so that the user can browse them.
 */
public class CSVFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".csv");
    }

    @Override
    public String getDescription() {
        return "CSV files";
    }
}

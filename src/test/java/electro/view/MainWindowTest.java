/*
 * Drives the real MainWindow, opened by its own main, from the test thread: components are found
 * by button text or tool tip, settings are typed and buttons pressed on the event thread, and the
 * modal dialogs they raise are read and closed. open() finds the window before each test, and
 * close() stops any search and disposes every window after it. A search runs while the event
 * thread stays free to answer, so tests poll Start, Stop and the chart to follow its progress.
 */
package electro.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import electro.entities.Coalition;
import electro.entities.PowerUser;
import electro.file.CSVFileReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the main window as main() makes it. The components are found by their text or tool tip.
 */
public class MainWindowTest {

    /**
     * Tool tips of the three settings fields; find compares them exactly, so they must match the
     * window's texts word for word.
     */
    private static final String USERS = "The maximum number of users to pass to the algorithm";
    private static final String COALITIONS = "The maximum number of coalitions that the algorithm may output";
    private static final String POWER = "The maximum cumulative power consumption of each coalition";

    /**
     * JUnit puts a new temporary folder here for each test; main below creates the test by hand,
     * so there it stays null and only a given path is used.
     */
    @TempDir
    Path dir;
    private MainWindow window;

    @BeforeEach
    public void open() {
        MainWindow.main(new String[0]);
        // Frames disposed by earlier tests are still listed but no longer displayable, so only the
        // window main just opened is kept.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainWindow && f.isDisplayable()) {
                window = (MainWindow) f;
            }
        }
    }

    @AfterEach
    public void close() throws Exception {
        JButton stop = find(window, JButton.class, "Stop");
        SwingUtilities.invokeAndWait(stop::doClick);
        // Up to one minute, 1200 polls of 50 ms, for Stop to turn disabled as the search ends,
        // before all windows, dialogs and legends included, are disposed.
        for (int i = 0; i < 1200 && stop.isEnabled(); i++) {
            Thread.sleep(50);
        }
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /**
     * Depth-first search for the first component of the type whose button text, or tool tip for
     * other components, equals text; a null text takes the first of the type, and null is returned
     * when nothing matches.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                String t = child instanceof AbstractButton ? ((AbstractButton) child).getText()
                        : ((JComponent) child).getToolTipText();
                if (text == null || text.equals(t)) {
                    return type.cast(child);
                }
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the modal message dialog, closes it and returns its text. */
    private static String closeDialog() throws Exception {
        // Polls for up to 10 s, 200 times 50 ms; the message is read from the dialog's first
        // JOptionPane, which still holds it after the dialog is disposed.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
                    w.dispose();
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Presses the button on the event thread and returns the text of the dialog it shows. */
    private String press(String button) throws Exception {
        // The click is queued, not waited for: a modal dialog keeps doClick from returning until
        // it is closed, so invokeAndWait here would block before closeDialog could run.
        SwingUtilities.invokeLater(find(window, JButton.class, button)::doClick);
        String message = closeDialog();
        // Waits for the event thread to work through the events queued so far before the message
        // is returned.
        SwingUtilities.invokeAndWait(() -> { });
        return message;
    }

    private void type(String field, String text) throws Exception {
        JFormattedTextField f = find(window, JFormattedTextField.class, field);
        // Text is set and committed on the event thread; commitEdit's ParseException is swallowed,
        // so typing rejected text does not fail the test, which then checks the field's value
        // instead.
        SwingUtilities.invokeAndWait(() -> {
            f.setText(text);
            try {
                f.commitEdit();
            } catch (java.text.ParseException ex) {
            }
        });
    }

    private Path csv(String... lines) throws Exception {
        // Each call makes a new uniquely named file; the header puts the meter first, so each line
        // reads meter,usage 1,usage 2.
        Path file = Files.createTempFile(dir, "users", ".csv");
        Files.writeString(file, "Meter Serial No,DIP 1,DIP 2\n" + String.join("\n", lines));
        return file;
    }

    private void openFile(Path file) throws Exception {
        SwingUtilities.invokeAndWait(() -> window.openFile(file.toString()));
    }

    /** Starts the search with the given settings and returns the load message. */
    private String start(Path file, String coalitions, String power, String users) throws Exception {
        // The file comes first, then the three fields, then Start; the result is the load message,
        // such as "3 users loaded".
        openFile(file);
        type(COALITIONS, coalitions);
        type(POWER, power);
        type(USERS, users);
        return press("Start");
    }

    private void waitForEnd() throws Exception {
        JButton start = find(window, JButton.class, "Start");
        for (int i = 0; i < 1200 && !start.isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(start.isEnabled(), "the search did not end");
    }

    private Component chart() {
        JScrollPane scroll = find(window, JScrollPane.class,
                "A graphical representation of the best solution found so far by the algorithm");
        // The event thread redraws the chart: getComponents() copies the children under the tree lock.
        Component[] charts = ((Container) scroll.getViewport().getView()).getComponents();
        // Returns null if the view has no child at that moment; a JLabel "No solution found"
        // stands there until a grouping is drawn.
        return charts.length > 0 ? charts[0] : null;
    }

    @Test
    public void startOpensIconifiedWindowWithNoSolution() {
        assertEquals("Electro", window.getTitle());
        assertEquals(JFrame.ICONIFIED, window.getExtendedState() & JFrame.ICONIFIED);
        assertEquals("No solution found", ((JLabel) chart()).getText());
        assertFalse(find(window, JButton.class, "Start").isEnabled());
    }

    @Test
    public void chosenFileEnablesStartAndLegend() throws Exception {
        openFile(csv("A,1,2"));
        assertTrue(find(window, JButton.class, "Start").isEnabled());
        assertTrue(find(window, JButton.class, "Show and modify color legend").isEnabled());
    }

    @Test
    public void invalidSettingsGoBackToTheLastAcceptedValue() throws Exception {
        openFile(csv("A,1,2"));
        // Each rejected entry leaves the last accepted value: users 0 keeps the starting 10,
        // coalitions 0 keeps the 3 typed before it, power "power" keeps the starting 1.0, and
        // Start stays enabled.
        type(USERS, "0");
        type(COALITIONS, "3");
        type(COALITIONS, "0");
        type(POWER, "power");
        assertEquals(10, ((Number) find(window, JFormattedTextField.class, USERS).getValue()).intValue());
        assertEquals(3, ((Number) find(window, JFormattedTextField.class, COALITIONS).getValue()).intValue());
        assertEquals(1.0, ((Number) find(window, JFormattedTextField.class, POWER).getValue()).doubleValue());
        assertTrue(find(window, JButton.class, "Start").isEnabled());
    }

    @Test
    public void unreadableFileIsReported() throws Exception {
        // The header lacks the Meter Serial No column; opening the file shows no dialog, and the
        // error only appears once Start tries to load the users.
        Path file = dir.resolve("nometer.csv");
        Files.writeString(file, "Id,DIP 1\nA,1\n");
        openFile(file);
        assertEquals("Error while loading the user data from the specified file", press("Start"));
    }

    @Test
    public void searchFindsTheBestGrouping() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The search's output is captured to read the printed optimum; System.out is restored in
        // finally even if an assertion fails.
        System.setOut(new PrintStream(out, true));
        try {
            // With two coalitions under a cap of 24, {A,B} sums to (11,8) with LDF (7+6)/11 ≈ 1.18
            // and {C} alone has LDF 1, 2.18 together; pairing C with A or B instead peaks at 16 or
            // 15 with LDF 1 each, 2.0 in total.
            assertEquals("3 users loaded", start(csv("A,7,2", "B,4,6", "C,9,9"), "2", "24", "10"));
            waitForEnd();
        } finally {
            System.setOut(stdout);
        }
        Set<Float> peaks = new HashSet<>();
        for (Coalition c : window.finalSolution) {
            peaks.add(c.getMaxConsumption());
        }
        assertEquals(Set.of(9f, 11f), peaks);
        assertTrue(out.toString().contains("Optimum LDF: 2.18"), out.toString());
    }

    @Test
    public void noGroupingUnderTheCapLeavesNoSolution() throws Exception {
        // B alone peaks at 30, above the cap of 24, so no grouping passes and finalSolution stays
        // null.
        start(csv("A,5,5", "B,30,25"), "2", "24", "10");
        waitForEnd();
        assertNull(window.finalSolution);
        assertEquals("No solution found", ((JLabel) chart()).getText());
    }

    /** A file of 40 meters, whose search runs for long. */
    private Path meters() throws Exception {
        // Seed 1 gives the same 40 meters on every run, each usage between 1 and 9.
        Random r = new Random(1);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            lines.add("M" + i + "," + (1 + r.nextInt(9)) + "," + (1 + r.nextInt(9)));
        }
        return csv(lines.toArray(new String[0]));
    }

    @Test
    public void stopKeepsTheBestGroupingFoundSoFar() throws Exception {
        assertEquals("40 users loaded", start(meters(), "6", "60", "40"));
        // Up to 30 s, 600 polls of 50 ms, for the placeholder label to be replaced by a drawn
        // grouping, so Stop is pressed after a solution exists.
        for (int i = 0; i < 600 && chart() instanceof JLabel; i++) {
            Thread.sleep(50);
        }
        assertFalse(chart() instanceof JLabel, "no grouping was drawn");
        SwingUtilities.invokeAndWait(find(window, JButton.class, "Stop")::doClick);
        waitForEnd();

        // Every coalition must pass isAValidCoalition, and 40 placements with 40 distinct ids mean
        // each user sits in exactly one coalition.
        assertNotNull(window.finalSolution);
        Set<Integer> ids = new HashSet<>();
        int count = 0;
        for (Coalition c : window.finalSolution) {
            assertTrue(c.isAValidCoalition());
            for (int j = 0; j < c.numberOfUsers(); j++) {
                ids.add(c.getUser(j).getUserId());
                count++;
            }
        }
        assertEquals(40, count);
        assertEquals(40, ids.size());
    }

    @Test
    public void legendShowsOneRowPerUserWithItsColour() throws Exception {
        Path file = csv("A,1,2", "B,3,4", "C,5,6");
        openFile(file);
        assertEquals("3 users loaded", press("Show and modify color legend"));
        ColorLegend legend = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof ColorLegend && w.isShowing()) {
                legend = (ColorLegend) w;
            }
        }
        assertNotNull(legend);
        // The file is read again on its own to get the expected ids and colours, so a user must
        // get the same colour on each read.
        CSVFileReader reader = new CSVFileReader(file.toString());
        ArrayList<PowerUser> users = reader.read(10);
        reader.close();
        List<ColorLegendItem> items = new ArrayList<>();
        collect(legend, items);
        assertEquals(3, items.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("User " + users.get(i).getUserId(), find(items.get(i), JButton.class, null).getText());
            // The second child of each item must show the user's colour as its background.
            assertEquals(users.get(i).getColor(), items.get(i).getComponent(1).getBackground());
        }
    }

    private static void collect(Container c, List<ColorLegendItem> items) {
        for (Component child : c.getComponents()) {
            if (child instanceof ColorLegendItem) {
                items.add((ColorLegendItem) child);
            } else if (child instanceof Container) {
                collect((Container) child, items);
            }
        }
    }

    /** Runs main below in a new JVM, so that a frozen window cannot hang the build. */
    private static void runAndQuit(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), MainWindowTest.class.getName()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).inheritIO().start();
        try {
            // The child gets two minutes to end on its own; the forced destroy in finally ends a
            // hung child and has no effect on one that has already ended.
            assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the program did not end");
        } finally {
            p.destroyForcibly();
        }
        assertEquals(0, p.exitValue());
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        runAndQuit();
    }

    @Test
    public void searchEndsWhileASettingIsSetAgain() throws Exception {
        runAndQuit(meters().toString());
    }

    /**
     * The program that the tests above run: it starts the window, then, given a file, searches it
     * while the users field is set again and again, stops the search and waits for its end. Last
     * it chooses Edit, Quit.
     */
    public static void main(String[] args) throws Exception {
        MainWindowTest test = new MainWindowTest();
        test.open();
        if (args.length > 0) {
            test.start(Path.of(args[0]), "6", "60", "40");
            // 2000 commits alternating 40 and 39, each waited for on the event thread while the
            // search runs.
            for (int i = 0; i < 2000; i++) {
                test.type(USERS, String.valueOf(40 - i % 2));
            }
            SwingUtilities.invokeAndWait(find(test.window, JButton.class, "Stop")::doClick);
            test.waitForEnd();
        }
        // Quit is found by position, the fourth item of the first menu, so reordering that menu
        // changes what is clicked.
        JMenuItem quit = test.window.getJMenuBar().getMenu(0).getItem(3);
        SwingUtilities.invokeLater(quit::doClick);
    }
}

package electro.view;

import electro.core.Coalizer;
import electro.entities.Coalition;
import electro.entities.PowerUser;
import electro.exceptions.TimeIntervalsNumberMismatchException;
import electro.file.CSVFileFilter;
import electro.file.CSVFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The Main form of the user interface. It allows the user to access all the program's functionality, apart from modify the colors
 * used by the output plot, which is allowed by a separate window (@see ColorLegend)
 */
public class MainWindow extends javax.swing.JFrame {

    private static final int graphWidth = 300; //width of the solution's bar chart
    private static final int graphHeight = 100; //height of the solution's bar chart

    private javax.swing.JPanel mainPanel; //a panel that contains the bar charts
    private java.awt.Color graphBackground; //the background color for the bar chart
    private java.util.ArrayList<PowerUser> users; //the user power consumption data
    private String filename = ""; //the path to the current CSV file selected by the user
    /**
     * Starts at 10, the same value as the initial text of usersNumberText. Always at least 1.
     */
    private int usersNumber = 10; //the maximum number of users to pass to the algorithm
    /**
     * Starts at 1, matching the initial text of coalitionNumberText. Always at least 1.
     */
    private int coalitionNumber = 1; //the maximum number of coalitions that may be output by the algorithm
    /**
     * Starts at 1, matching the initial text of coalitionValueText. Always greater than 0.
     */
    private float coalitionSize = 1; //the maximum power consumption of a coalition
    private boolean running = false; //a flag that states whether the coalization algorithm is currently running
    /**
     * Starts true, so the first load always reads the file.
     */
    private boolean changed = true; //a flag to check whether the data have been modified since they were last loaded by the algorithm
    /**
     * Replaced by a new instance at every start. It is only used while 'running' is true.
     */
    private Coalizer c; //the thread that executes the coalization algorithm
    /**
     * Set to null at every start. After that, only the algorithm thread writes it, through
     * saveSolution.
     */
    ArrayList<Coalition> finalSolution = null; //the last solution saved by the algorithm thread

    /**
     * Creates the main window and shows it
     */
    public MainWindow() {
        users = new ArrayList<PowerUser>();

        // The system look and feel is set before the components are created so that they pick it
        // up. If setting it fails, the default look and feel is kept.
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
        }

        initComponents();

        // The chart panel can only be attached after initComponents has created the scroll pane.
        mainPanel = new javax.swing.JPanel();
        scrollPanel.setViewportView(mainPanel);

        mainPanel.setLayout(new javax.swing.BoxLayout(mainPanel, javax.swing.BoxLayout.Y_AXIS));

        // Zero saturation with brightness 0.5 gives a mid gray, about (128, 128, 128).
        graphBackground = java.awt.Color.getHSBColor(1f, 0f, 0.5f);

        showNoSolution();
        this.setVisible(true);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        scrollPanel = new javax.swing.JScrollPane();
        progressBarPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        stopButton = new javax.swing.JButton();
        startButton = new javax.swing.JButton();
        dataInputPanel = new javax.swing.JPanel();
        loadCSVButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        usersNumberText = new javax.swing.JFormattedTextField();
        coalitionsInputPanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        coalitionNumberText = new javax.swing.JFormattedTextField();
        coalitionValueText = new javax.swing.JFormattedTextField();
        legendPanel = new javax.swing.JPanel();
        legendButton = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        menuBar = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        menuOpen = new javax.swing.JMenuItem();
        menuLegend = new javax.swing.JMenuItem();
        menuStartStop = new javax.swing.JMenuItem();
        menuQuit = new javax.swing.JMenuItem();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Electro");
        setExtendedState(javax.swing.JFrame.ICONIFIED);
        setMinimumSize(new java.awt.Dimension(720, 500));
        setName("Electro"); // NOI18N

        scrollPanel.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPanel.setToolTipText("A graphical representation of the best solution found so far by the algorithm");
        scrollPanel.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPanel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        scrollPanel.setDoubleBuffered(true);
        scrollPanel.setHorizontalScrollBar(null);
        scrollPanel.setMaximumSize(new java.awt.Dimension(300, 32767));
        scrollPanel.setMinimumSize(new java.awt.Dimension(300, 22));
        scrollPanel.setName("Solution"); // NOI18N
        scrollPanel.setPreferredSize(new java.awt.Dimension(300, 32767));

        progressBarPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Computation progress"));
        progressBarPanel.setName("test");

        progressBar.setToolTipText("The computation progress");
        progressBar.setDoubleBuffered(true);
        progressBar.setEnabled(false);

        javax.swing.GroupLayout progressBarPanelLayout = new javax.swing.GroupLayout(progressBarPanel);
        progressBarPanel.setLayout(progressBarPanelLayout);
        progressBarPanelLayout.setHorizontalGroup(
            progressBarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(progressBarPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 328, Short.MAX_VALUE)
                .addContainerGap())
        );
        progressBarPanelLayout.setVerticalGroup(
            progressBarPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(progressBarPanelLayout.createSequentialGroup()
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        stopButton.setText("Stop");
        stopButton.setToolTipText("Stop the currently running coalization algorithm");
        stopButton.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        stopButton.setEnabled(false);
        stopButton.setMaximumSize(new java.awt.Dimension(44, 32767));
        stopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });

        startButton.setText("Start");
        startButton.setToolTipText("Start the coalization algorithm to determine the optimal coalization");
        startButton.setEnabled(false);
        startButton.setMaximumSize(new java.awt.Dimension(46, 32767));
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        dataInputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Power user data input"));
        dataInputPanel.setDoubleBuffered(false);
        dataInputPanel.setName("dataInput"); // NOI18N

        loadCSVButton.setText("Select CSV file");
        loadCSVButton.setToolTipText("Choose the CSV file to load user data from");
        loadCSVButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadCSVButtonActionPerformed(evt);
            }
        });

        jLabel1.setText("Maximum number of users");

        usersNumberText.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        usersNumberText.setText("10");
        usersNumberText.setToolTipText("The maximum number of users to pass to the algorithm");
        usersNumberText.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                usersNumberTextPropertyChange(evt);
            }
        });

        javax.swing.GroupLayout dataInputPanelLayout = new javax.swing.GroupLayout(dataInputPanel);
        dataInputPanel.setLayout(dataInputPanelLayout);
        dataInputPanelLayout.setHorizontalGroup(
            dataInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataInputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(loadCSVButton, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(dataInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(usersNumberText, javax.swing.GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE))
                .addContainerGap())
        );
        dataInputPanelLayout.setVerticalGroup(
            dataInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataInputPanelLayout.createSequentialGroup()
                .addGroup(dataInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(loadCSVButton, javax.swing.GroupLayout.DEFAULT_SIZE, 52, Short.MAX_VALUE)
                    .addGroup(dataInputPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(usersNumberText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        coalitionsInputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Coalitions settings"));

        jLabel2.setText("Max number of coalitions");

        jLabel3.setText("Max power consumption");

        coalitionNumberText.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        coalitionNumberText.setText("1");
        coalitionNumberText.setToolTipText("The maximum number of coalitions that the algorithm may output");
        coalitionNumberText.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                coalitionNumberTextPropertyChange(evt);
            }
        });

        coalitionValueText.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
        coalitionValueText.setText("1.0");
        coalitionValueText.setToolTipText("The maximum cumulative power consumption of each coalition");
        coalitionValueText.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                coalitionValueTextPropertyChange(evt);
            }
        });

        javax.swing.GroupLayout coalitionsInputPanelLayout = new javax.swing.GroupLayout(coalitionsInputPanel);
        coalitionsInputPanel.setLayout(coalitionsInputPanelLayout);
        coalitionsInputPanelLayout.setHorizontalGroup(
            coalitionsInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(coalitionsInputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(coalitionsInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(jLabel2))
                .addGap(18, 18, 18)
                .addGroup(coalitionsInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(coalitionNumberText, javax.swing.GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
                    .addComponent(coalitionValueText, javax.swing.GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE))
                .addContainerGap())
        );
        coalitionsInputPanelLayout.setVerticalGroup(
            coalitionsInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(coalitionsInputPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(coalitionsInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(coalitionNumberText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(coalitionsInputPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(coalitionValueText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        legendPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Users colors"));

        legendButton.setText("Show and modify color legend");
        legendButton.setToolTipText("Show the color legend and allow one to change the color of each user");
        legendButton.setEnabled(false);
        legendButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                legendButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout legendPanelLayout = new javax.swing.GroupLayout(legendPanel);
        legendPanel.setLayout(legendPanelLayout);
        legendPanelLayout.setHorizontalGroup(
            legendPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(legendPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(legendButton, javax.swing.GroupLayout.DEFAULT_SIZE, 328, Short.MAX_VALUE)
                .addContainerGap())
        );
        legendPanelLayout.setVerticalGroup(
            legendPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(legendPanelLayout.createSequentialGroup()
                .addComponent(legendButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel4.setText("Best solution found so far");

        jMenu1.setText("Edit");

        menuOpen.setText("Set input file");
        menuOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuOpenActionPerformed(evt);
            }
        });
        jMenu1.add(menuOpen);

        menuLegend.setText("Legend");
        menuLegend.setEnabled(false);
        menuLegend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuLegendActionPerformed(evt);
            }
        });
        jMenu1.add(menuLegend);

        menuStartStop.setText("Start");
        menuStartStop.setEnabled(false);
        menuStartStop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuStartStopActionPerformed(evt);
            }
        });
        jMenu1.add(menuStartStop);

        menuQuit.setText("Quit");
        menuQuit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuQuitActionPerformed(evt);
            }
        });
        jMenu1.add(menuQuit);

        menuBar.add(jMenu1);

        setJMenuBar(menuBar);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(legendPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(coalitionsInputPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dataInputPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(stopButton, javax.swing.GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(startButton, javax.swing.GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE))
                    .addComponent(progressBarPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(scrollPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 320, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(dataInputPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 89, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(coalitionsInputPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(legendPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progressBarPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(stopButton, javax.swing.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
                            .addComponent(startButton, javax.swing.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {startButton, stopButton});

        dataInputPanel.getAccessibleContext().setAccessibleName("dataInput");

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Called when the user presses the 'stop' button. If a coalization is currently running, stop it.
     * @param evt 
     */
    private void stopButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stopButtonActionPerformed
        // This synchronizes on the window, the same monitor updateWindowStatus uses. 'c' is
        // assigned before 'running' becomes true, so it is set whenever this branch runs.
        synchronized (this) {
            if (running) {
                c.stop();
            }
        }
    }//GEN-LAST:event_stopButtonActionPerformed

    /**
     * Called when the user presses the 'start' button. Load the user data from the CSV file and launch the coalization algorithm to find
     * the optimal coalization.
     * @param evt 
     */
    private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startButtonActionPerformed
        if (loadUsers(false)) {
            try {
                // The order matters here. The previous solution is cleared first. The Coalizer is
                // built before 'running' is set, so if its constructor throws, the window stays in
                // the idle state. The UI is locked and the chart reset before the thread starts,
                // so the algorithm cannot report into a stale view.
                finalSolution = null;
                c = new Coalizer(users, coalitionSize, coalitionNumber, this);
                running = true;
                updateWindowStatus();
                // The bar stays indeterminate until the algorithm reports its first positive
                // progress value through updateProgressBar.
                progressBar.setIndeterminate(true);
                showNoSolution();
                c.start();
            } catch (TimeIntervalsNumberMismatchException ex) {
                javax.swing.JOptionPane.showMessageDialog(this, "Error while initializing the algorithm. A pair of users was found with a different number of time samples. "
                        + "Please make sure that the supplied user power consumption data have "
                        + "all the same number of samples.");
            }
        }
    }//GEN-LAST:event_startButtonActionPerformed

    /**
     * Called when the user presses the 'Legend' button. Load the user data and open up a window to show/edit the color legend.
     * @param evt 
     */
    private void legendButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_legendButtonActionPerformed
        // Users are loaded first so the legend shows the colors of the current file and user
        // count.
        if (loadUsers(false)) {
            new ColorLegend(users);
        }
    }//GEN-LAST:event_legendButtonActionPerformed

    /**
     * Called when the user presses the CSV file selection button. Show a file dialog to select a CSV file containing power user data.
     * @param evt 
     */
    private void loadCSVButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadCSVButtonActionPerformed
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new CSVFileFilter());
        fc.setDialogTitle("Choose the CSV file to load users data from");

        // When a file was chosen before, the dialog opens in that file's folder. JFileChooser uses
        // the parent of a path that is not a directory.
        if (!filename.equals("")) {
            fc.setCurrentDirectory(new File(filename));
        }

        int ret = fc.showOpenDialog(this);

        if (ret == JFileChooser.APPROVE_OPTION) {
            openFile(fc.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_loadCSVButtonActionPerformed

    /**
     * Called when the user changes the maximum number of allowed users. Check the involved UI components and update the status of the UI.
     * @param evt 
     */
    private void usersNumberTextPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_usersNumberTextPropertyChange

        try {
            usersNumberText.commitEdit();

            int prevUsersNumber = usersNumber;
            // intValue() drops any fractional part of the parsed number.
            usersNumber = ((Number) usersNumberText.getValue()).intValue();

            // Values below 1 are rejected and the previous count is restored. Setting the value
            // fires another property change, but that call sees a valid value and ends without a
            // further reset.
            if (usersNumber < 1) {
                usersNumber = prevUsersNumber;
                usersNumberText.setValue(new Integer(usersNumber));
            } else if (prevUsersNumber != usersNumber) {
                changed = true;
            }

        } catch (java.text.ParseException ex) {
            // Text that cannot be parsed is replaced by the last accepted count.
            usersNumberText.setValue(new Integer(usersNumber));
        }

        updateWindowStatus();
    }//GEN-LAST:event_usersNumberTextPropertyChange

    /**
     * Called when the user changes the maximum number of allowed coalitions. Check the involved UI components and update the status of the UI.
     * @param evt 
     */
    private void coalitionNumberTextPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_coalitionNumberTextPropertyChange

        try {
            coalitionNumberText.commitEdit();

            int prevCoalitionNumber = coalitionNumber;
            coalitionNumber = ((Number) coalitionNumberText.getValue()).intValue();

            // Values below 1 are rejected. This setting is not part of the loaded user data, so it
            // does not set 'changed'. It is passed straight to the next Coalizer.
            if (coalitionNumber < 1) {
                coalitionNumber = prevCoalitionNumber;
                coalitionNumberText.setValue(new Integer(coalitionNumber));
            }

        } catch (java.text.ParseException ex) {
            coalitionNumberText.setValue(new Integer(coalitionNumber));
        }

        updateWindowStatus();
    }//GEN-LAST:event_coalitionNumberTextPropertyChange

    /**
     * Called when the user changes the maximum power consumption of each coalition. Check the involved UI components
     * and update the status of the UI.
     * @param evt 
     */
    private void coalitionValueTextPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_coalitionValueTextPropertyChange

        try {
            coalitionValueText.commitEdit();

            float prevCoalitionSize = coalitionSize;
            // The parsed value is narrowed to float. Zero and negative sizes are rejected below,
            // which also keeps the bar-height division in showSolution from dividing by zero.
            coalitionSize = (float) ((Number) coalitionValueText.getValue()).doubleValue();

            if (coalitionSize <= 0) {
                coalitionSize = prevCoalitionSize;
                coalitionValueText.setValue(new Float(coalitionSize));
            }

        } catch (java.text.ParseException ex) {
            // Text that cannot be parsed is replaced by the last accepted size.
            coalitionValueText.setValue(new Float(coalitionSize));
        }

        updateWindowStatus();
    }//GEN-LAST:event_coalitionValueTextPropertyChange

    /**
     * Called when the user selects the 'quit' option from the menu. Exit the application.
     * @param evt 
     */
    private void menuQuitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuQuitActionPerformed

        // A running algorithm is stopped through the stop handler before the process exits.
        if (running) {
            stopButton.doClick();
        }

        this.setVisible(false);
        this.dispose();
        System.exit(0);
    }//GEN-LAST:event_menuQuitActionPerformed

    /**
     * Called when the user selects the 'start/stop' option from the menu. Either start or stop the coalization algorithm.
     * @param evt 
     */
    private void menuStartStopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuStartStopActionPerformed

        // This repeats the enabling conditions of updateWindowStatus, so the menu item does
        // nothing while the settings are invalid.
        if (coalitionNumber >= 1 && coalitionSize > 0 && usersNumber >= 1 && !filename.equals("")) {

            if (running) {
                stopButton.doClick();
            } else {
                startButton.doClick();
            }

        }
    }//GEN-LAST:event_menuStartStopActionPerformed

    /**
     * Called when the user selects the 'legend' option from the menu. Show the color legend, if enabled.
     * @param evt 
     */
    private void menuLegendActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuLegendActionPerformed

        // The menu item follows the button's enabled state, so both paths obey the same rules.
        if (legendButton.isEnabled()) {
            legendButton.doClick();
        }
    }//GEN-LAST:event_menuLegendActionPerformed

    /**
     * Called when the user selects the 'open file' option from the menu. Show the file dialog if it is enabled
     * @param evt 
     */
    private void menuOpenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuOpenActionPerformed
        // File selection is blocked while the algorithm runs, because the button is disabled then.
        if (loadCSVButton.isEnabled()) {
            loadCSVButton.doClick();
        }
    }//GEN-LAST:event_menuOpenActionPerformed

    /**
     * Called when the algorithm needs to be launched. Check whether loading the user data is required and launch the reader.
     * @param rand set to true to pick the users at random among ten times the maximum number of users read from the file.
     * False otherwise.
     * @return true on success, false otherwise
     */
    private boolean loadUsers(boolean rand) {

        // The three handlers are called with a null event to commit any half-typed field text
        // before the values are used. None of them reads the event. Only a real change of the user
        // count sets 'changed', which forces a re-read below.
        usersNumberTextPropertyChange(null);
        coalitionNumberTextPropertyChange(null);
        coalitionValueTextPropertyChange(null);

        // If neither the file nor the user count changed since the last successful load, the list
        // already in memory is reused and the file is not opened again.
        if (!changed) {
            return true;
        }

        CSVFileReader f = null;
        try {
            f = new CSVFileReader(filename);
            if (rand) {
                users.clear();
                // In random mode, up to ten times the requested number of users is read. For
                // example, usersNumber 10 reads up to 100 rows, then draws 10 of them.
                ArrayList<PowerUser> usersTemp = f.read(usersNumber * 10);

                Random r = new Random();
                for (int i = 0; i < usersNumber; i++) {
                    int index = r.nextInt(usersTemp.size());
                    users.add(usersTemp.get(index));
                    // Each picked user is removed from the pool, so no user is drawn twice.
                    usersTemp.remove(index);
                }
            } else {
                users = f.read(usersNumber);
            }

            changed = false;

        } catch (Exception ex) {
            // Any failure while reading is reported through the null check below. 'changed' is
            // left true in that case, so the next call tries the file again.
            users = null;
        } finally {
            // The file is closed after a failed read too.
            if (f != null) {
                f.close();
            }
        }

        if (users == null) {
            JOptionPane.showMessageDialog(this, "Error while loading the user data from the specified file");
            // After a failed load the list is replaced by an empty one, so later code never sees
            // null.
            users = new ArrayList<PowerUser>();
            return false;
        }

        JOptionPane.showMessageDialog(this, users.size() + " users loaded");
        return true;
    }

    /**
     * Used by the algorithm thread in order to send the found solution to the UI thread.
     * @param solution the found solution
     */
    public void saveSolution(ArrayList<Coalition> solution) {
        // The list reference is stored without a copy. The start handler sets it back to null at
        // each new run.
        finalSolution = solution;
    }

    /**
     * Convert an array of coalitions into an ArrayList and then call the related method
     * @param solution the solution to convert
     */
    public void showSolution(Coalition[] solution) {
        // Only the references are copied into the new list. The Coalition objects themselves are
        // shared.
        ArrayList<Coalition> sol = new ArrayList<Coalition>();

        for (int i = 0; i < solution.length; i++) {
            sol.add(solution[i]);
        }

        // Called from the algorithm thread. The charts are built and laid out on the event thread,
        // and the algorithm waits until they are drawn, since it changes these coalitions as soon
        // as this call returns.
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> showSolution(sol));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Show an ArrayList of coalitions within the UI. The method does not copy the given data.
     * @param solution solution 
     */
    public void showSolution(ArrayList<Coalition> solution) {
        // The previous charts are dropped before the new ones are built, so the panel shows only
        // one solution at a time.
        mainPanel.removeAll();

        for (int i = 0; i < solution.size(); i++) {
            Coalition coal = solution.get(i);
            JPanel graph = new JPanel();
            graph.setLayout(new java.awt.GridLayout(1, 0));
            graph.setBackground(graphBackground);
            graph.setPreferredSize(new java.awt.Dimension(graphWidth, graphHeight));
            graph.setMaximumSize(new java.awt.Dimension(graphWidth, graphHeight));
            graph.setMinimumSize(new java.awt.Dimension(graphWidth, graphHeight));

            // A 5 px spacer goes between consecutive charts, never before the first one.
            if (i > 0) {
                mainPanel.add(Box.createRigidArea(new java.awt.Dimension(5, 5)));
            }

            mainPanel.add(graph);

            float coalitionMax = coal.getMaxConsumptionAllowed();

            if (coal.numberOfUsers() > 0) {

                // The interval count is taken from the first user only. The Coalizer constructor
                // rejects data where users differ in sample count
                // (TimeIntervalsNumberMismatchException), so one user stands for all. A coalition
                // with no users skips this block and shows only an empty background box.
                int timeIntervals = coal.getUser(0).timeIntervalNumber();
                // Bar width divides the fixed chart width evenly among the time intervals. For
                // example, 300 px over 24 intervals gives 12.5 px, which the int casts below
                // truncate to 12.
                float barWidth = (float) graphWidth / timeIntervals;
                float maxHeight = graphHeight;

                for (int t = 0; t < timeIntervals; t++) {
                    JPanel bar = new JPanel();
                    bar.setBackground(graphBackground);
                    bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
                    graph.add(bar);

                    // This filler panel goes in first, at the top of the vertical box, and takes
                    // the height the user sections leave free. That pushes the stacked sections
                    // down to the bottom of the bar.
                    JPanel emptySpace = new JPanel();
                    emptySpace.setBackground(graphBackground);
                    emptySpace.setMinimumSize(new java.awt.Dimension(0, 0));
                    bar.add(emptySpace);

                    // Users are added in reverse index order. Since each one goes below the
                    // previous, user 0 ends up at the bottom of every stacked bar.
                    for (int j = coal.numberOfUsers() - 1; j >= 0; j--) {
                        JPanel barSection = new JPanel();
                        // Heights are scaled so that the coalition's maximum allowed consumption
                        // fills the whole chart height. For example, a usage of 0.25 against a
                        // maximum of 1.0 gives 0.25 * 100 / 1.0 = 25 px. A coalition that reaches
                        // its limit in an interval stacks up to the full 100 px.
                        float barHeight = coal.getUser(j).usageAtTime(t) * maxHeight / coalitionMax;
                        barSection.setToolTipText("User " + coal.getUser(j).getUserId());
                        barSection.setBackground(coal.getUser(j).getColor());
                        barSection.setPreferredSize(new java.awt.Dimension((int) barWidth, (int) barHeight));
                        barSection.setMaximumSize(new java.awt.Dimension((int) barWidth, (int) barHeight));
                        barSection.setMinimumSize(new java.awt.Dimension((int) barWidth, (int) barHeight));
                        bar.add(barSection, java.awt.BorderLayout.SOUTH);
                    }
                }
            }
        }

        // After the component tree changes, validate() is needed for the new panels to be laid out
        // before they are repainted.
        this.validate();
        this.repaint();

        System.gc();
    }

    /**
     * Clears the UI from any existing solution and print a message to notify the user that no solution is 
     * available for display
     */
    public final void showNoSolution() {
        // Any previous charts are replaced by a single text label.
        mainPanel.removeAll();

        JLabel caption = new JLabel();
        caption.setText("No solution found");
        mainPanel.add(caption);

        this.validate();
        this.repaint();

        System.gc();
    }

    /**
     * Called by the algorithm thread in order to notify the UI that the algorithm has terminated its work.
     */
    public void done() {
        // Called from the algorithm thread. Clearing the flag re-enables start and file selection
        // and resets the progress bar through updateWindowStatus. Both run on the event thread:
        // from the algorithm thread, updateWindowStatus would hold this window's lock while it
        // waits for the AWT tree lock, which the event thread may hold while it waits for this
        // window's lock.
        javax.swing.SwingUtilities.invokeLater(() -> {
            running = false;
            updateWindowStatus();
        });
    }

    /**
     * Select a new CSV file containing power user data for the algorithm
     * @param filename the path to the CSV file selected by the user
     */
    public void openFile(String filename) {
        // Only a different path marks the data for reloading. Selecting the same file again keeps
        // the users already loaded.
        if (!filename.equals(this.filename)) {
            changed = true;
        }

        this.filename = filename;
        updateWindowStatus();
    }

    /**
     * Check the current status of all UI components involved in the algorithm execution process and accordingly enable/disable the
     * appropriate components for the current status. 
     */
    private synchronized void updateWindowStatus() {
        // These are the same conditions menuStartStopActionPerformed checks. Start and stop are
        // only offered with valid settings and a selected file, and exactly one of the two is
        // enabled at a time.
        if (coalitionNumber >= 1 && coalitionSize > 0 && usersNumber >= 1 && !filename.equals("")) {
            startButton.setEnabled(!running);
            stopButton.setEnabled(running);

            loadCSVButton.setEnabled(!running);
            legendButton.setEnabled(true);
            progressBar.setEnabled(running);
            menuStartStop.setEnabled(true);
            menuLegend.setEnabled(true);
            menuOpen.setEnabled(!running);
        } else {
            startButton.setEnabled(false);
            stopButton.setEnabled(false);

            loadCSVButton.setEnabled(true);
            progressBar.setEnabled(false);
            menuStartStop.setEnabled(false);
            menuOpen.setEnabled(true);

            // The legend needs only the file and the user count, not the coalition settings, so it
            // stays available even when those settings are invalid.
            if (!filename.equals("") && usersNumber >= 1) {
                legendButton.setEnabled(true);
                menuLegend.setEnabled(true);
            } else {
                legendButton.setEnabled(false);
                menuLegend.setEnabled(false);
            }
        }

        // Whenever no run is in progress, the bar is reset to an empty, determinate state and the
        // menu item reads "Start".
        if (!running) {
            progressBar.setValue(0);
            progressBar.setIndeterminate(false);

            menuStartStop.setText("Start");
        } else {
            menuStartStop.setText("Stop");
        }

        repaint();
    }

    /**
     * Called by the algorithm thread in order to update the progress bar with the given progress.
     * @param progress progress amount
     */
    public void updateProgressBar(int progress) {
        // Zero or negative progress is ignored, so the bar keeps its current state, which is
        // indeterminate right after a start.
        // The bar is changed on the event thread, which may be painting it at the same time.
        if (progress > 0) {
            javax.swing.SwingUtilities.invokeLater(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setValue(progress);
            });
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        new MainWindow();
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JFormattedTextField coalitionNumberText;
    private javax.swing.JFormattedTextField coalitionValueText;
    private javax.swing.JPanel coalitionsInputPanel;
    private javax.swing.JPanel dataInputPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JButton legendButton;
    private javax.swing.JPanel legendPanel;
    private javax.swing.JButton loadCSVButton;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem menuLegend;
    private javax.swing.JMenuItem menuOpen;
    private javax.swing.JMenuItem menuQuit;
    private javax.swing.JMenuItem menuStartStop;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JPanel progressBarPanel;
    private javax.swing.JScrollPane scrollPanel;
    private javax.swing.JButton startButton;
    private javax.swing.JButton stopButton;
    private javax.swing.JFormattedTextField usersNumberText;
    // End of variables declaration//GEN-END:variables
}

package electro.view;

import electro.entities.PowerUser;

import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Window that shows one ColorLegendItem per user, through which the colours used by the plot are
 * changed. It is shown as soon as it is created.
 */
public class ColorLegend extends javax.swing.JFrame {

    /** Creates new form ColorLegend */
    public ColorLegend(ArrayList<PowerUser> users) {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Color legend");

        JPanel itemsPanel = new JPanel();
        itemsPanel.setLayout(new BoxLayout(itemsPanel, BoxLayout.Y_AXIS));
        for (int i = 0; i < users.size(); i++) {
            itemsPanel.add(new ColorLegendItem(this, users.get(i)));
        }
        getContentPane().add(new JScrollPane(itemsPanel));

        pack();
        // A long list is kept usable by the scroll pane instead of a window taller than the screen.
        setSize(getWidth() + 30, Math.min(getHeight(), 500));
        setVisible(true);
    }
}

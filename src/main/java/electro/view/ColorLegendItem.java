/*
 * Shows one legend entry for a PowerUser, made of a button labelled with the user's id and a
 * square panel filled with the user's color. Pressing the button opens a color chooser over the
 * parent frame. A confirmed choice is written into the PowerUser itself, and the parent is then
 * revalidated and repainted so that views drawing the user from getColor pick up the new color.
 * The layout keeps the panel at a 60 by 60 preferred size beside a stretchable button.
 */
package electro.view;

import electro.entities.PowerUser;

import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JFrame;

public class ColorLegendItem extends javax.swing.JPanel {

    private PowerUser u;
    private JFrame parent;

    /** Creates new form ColorLegendItem */
    public ColorLegendItem(JFrame parent, PowerUser u) {
        // Must run first: the button and panel fields are null until initComponents creates them,
        // and the lines below overwrite its placeholder text and color.
        initComponents();
        this.u = u;
        this.parent = parent;
        changeColorButton.setText("User " + u.getUserId());
        colorPanel.setBackground(u.getColor());
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        changeColorButton = new javax.swing.JButton();
        colorPanel = new javax.swing.JPanel();

        changeColorButton.setText("User id");
        changeColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeColorButtonActionPerformed(evt);
            }
        });

        // Placeholder only; the constructor replaces it with the user's color.
        colorPanel.setBackground(new java.awt.Color(237, 128, 19));
        colorPanel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        colorPanel.setPreferredSize(new java.awt.Dimension(60, 60));

        javax.swing.GroupLayout colorPanelLayout = new javax.swing.GroupLayout(colorPanel);
        colorPanel.setLayout(colorPanelLayout);
        // Gives the inner area a preferred 54 pixels with no minimum and an unbounded maximum.
        colorPanelLayout.setHorizontalGroup(
            colorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 54, Short.MAX_VALUE)
        );
        colorPanelLayout.setVerticalGroup(
            colorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 54, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(changeColorButton, javax.swing.GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)
                .addGap(19, 19, 19)
                .addComponent(colorPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(colorPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(changeColorButton, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void changeColorButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_changeColorButtonActionPerformed
        Color newColor = JColorChooser.showDialog(parent, "Choose new color for user " + u.getUserId(), u.getColor());
        // showDialog returns null when the dialog is cancelled, which leaves the color unchanged.
        if (newColor != null) {
            // Changes the PowerUser object that was passed in, so every other holder of that
            // object sees the new color.
            u.setColor(newColor);
            colorPanel.setBackground(newColor);
            // update data view color
            parent.validate();
            parent.repaint();
        }
    }//GEN-LAST:event_changeColorButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton changeColorButton;
    private javax.swing.JPanel colorPanel;
    // End of variables declaration//GEN-END:variables
}

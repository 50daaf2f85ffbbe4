package com.ibm.sls.powercapture;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Simple panel for a paired layout of label : component
 * with reasonable defaults for insets, anchor and size.
 */
public class ColumnPanel extends JPanel {

	private static final long serialVersionUID = -8067498910060112750L;
	/**
	 * Starting at -1 makes the first addRow place its row at gridy 0.
	 */
	protected int current_row = -1;
	/**
	 * addRow reads only the insets of this template; anchor and weights are set again for every
	 * row.
	 */
	private GridBagConstraints gbc = null;

	public ColumnPanel() {
		super();
		super.setLayout(new GridBagLayout());
		gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(3,3,3,3);
		gbc.weightx = 0.0;
	}

	
	/**
	 * Adds a new row of two components: a fixed label and the argument
	 * component.
	 * The component's minimum size is set to its preferred size and
	 * insets are applied to it.
	 */
	public void addRow(String label_text, Component component) {
		// When the panel is too small, GridBagLayout lays out by minimum sizes, so this keeps the
		// component at full size.
		component.setMinimumSize(component.getPreferredSize());
		// One constraints object serves the whole row, since GridBagLayout copies constraints on
		// each add.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = this.gbc.insets;
		gbc.anchor=GridBagConstraints.WEST;

		// Next row
		current_row++;
		gbc.gridy=current_row;

		// First column is label
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		super.add(new JLabel(label_text), gbc);

		// Next column is component
		gbc.gridx = 1;
		// The component column takes all extra horizontal width while labels keep their own width.
		gbc.weightx = 1.0;
		super.add(component, gbc);
	}
	
	/**
	 * Adds a new row of three components: a fixed label and two
	 * argument components in the two subsequent columns.
	 * Insets are applied to all of them.
	 * 
	 * Only the first component has its minimum size set to its preferred size.
	 */
	public void addRow(String label_text, Component component1, Component component2) {
		component1.setMinimumSize(component1.getPreferredSize());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = this.gbc.insets;
		gbc.anchor=GridBagConstraints.WEST;

		// Next row
		current_row++;
		gbc.gridy=current_row;

		// First column is label
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		super.add(new JLabel(label_text), gbc);

		// Next column is component
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		super.add(component1, gbc);
		
		gbc.gridx = 2;
		// The third column takes no extra width, so column 1 still absorbs it.
		gbc.weightx = 0.0;
		super.add(component2, gbc);
	}

}

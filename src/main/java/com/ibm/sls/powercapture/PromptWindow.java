/*
 * Shows a Swing form that collects HMC connection and capture settings and turns them into a
 * command-line style argument array. The caller holds Main's lock object, which both the form and
 * Main use. Ok builds the arguments, while Cancel leaves them null. Each button then closes the
 * frame, clears running and calls notifyAll on that lock, so a thread waiting on it can check
 * isRunning and read getArgs.
 */
package com.ibm.sls.powercapture;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class PromptWindow {

	private JFrame frame;
	private JTextField hmcNameField;
	private JTextField hmcUserIdField;
	private JPasswordField hmcPasswordField;
	private JTextField outputFilenameField;
	private JTextField managedSystemListField;
	private JTextField partitionListField;
	/**
	 * Cleared by Ok or Cancel; a waiting thread reads it through isRunning after being notified.
	 */
	boolean running = true;
	private JCheckBox bypassExtendedCheckbox;
	private JCheckBox strictCheckbox;
	/**
	 * The same object as Main's lock, so notifyAll here wakes threads waiting in Main.
	 */
	Object lock;
	/**
	 * Stays null unless Ok is pressed.
	 */
	private String[] args = null;
	private Main main;
	private JButton fileChooseButton;

	/**
	 * Create the application.
	 */
	public PromptWindow(Main m) {
		this.main = m;
		this.lock = m.lock;
		initialize();
		// The frame is shown from the constructor, so constructing the window is enough to display
		// the form.
		frame.setVisible(true);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		// Closing the window exits the JVM instead of notifying the lock.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Power Capture "+main.build);
		frame.getContentPane().setLayout(new BorderLayout() );
		
		ColumnPanel promptPanel = new ColumnPanel();
		frame.getContentPane().add(promptPanel, BorderLayout.CENTER);
		
		hmcNameField = new JTextField(20);
		promptPanel.addRow("HMC Name:", hmcNameField);

		hmcUserIdField = new JTextField(20);
		promptPanel.addRow("HMC User Id:", hmcUserIdField);
		
		hmcPasswordField = new JPasswordField(20);
		hmcPasswordField.setEchoChar('*');
		promptPanel.addRow("HMC Password:", hmcPasswordField);

		outputFilenameField = new JTextField(50);
		fileChooseButton = new JButton(UIManager.getIcon("FileView.directoryIcon"));
		fileChooseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				 try {
					// The chooser opens in the working directory, and the chosen file's canonical
					// path fills the output field.
					JFileChooser jfc = new JFileChooser(".");
					 int returnVal = jfc.showSaveDialog(outputFilenameField.getParent());
					 if (returnVal == JFileChooser.APPROVE_OPTION) {
						 outputFilenameField.setText(jfc.getSelectedFile().getCanonicalPath());
					 }
				} catch (HeadlessException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		});
		promptPanel.addRow("Output Filename:", outputFilenameField, fileChooseButton);
		
		managedSystemListField = new JTextField(50);
		promptPanel.addRow("Managed System List (optional):", managedSystemListField);
		
		partitionListField = new JTextField(50);
		promptPanel.addRow("Partition List (optional):", partitionListField);
		
		bypassExtendedCheckbox = new JCheckBox();
		// Checked by default, so -e is passed unless the user clears the box.
		bypassExtendedCheckbox.setSelected(true);
		promptPanel.addRow("Bypass Extended Capture:",bypassExtendedCheckbox);
		
		strictCheckbox = new JCheckBox();
		strictCheckbox.setSelected(false);
		promptPanel.addRow("Strict SSL Checking:",strictCheckbox);
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
			
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The arguments are built before the lock is notified, so a woken thread finds
				// them set.
				createArguments();
				frame.dispose();
				running = false;
				synchronized (lock) { lock.notifyAll(); }
			}
		});
		buttonPanel.add(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				System.out.println("Cancel pressed");
				frame.dispose();
				// args stays null here, which the caller can use to detect a cancelled form.
				running = false;
				synchronized (lock) { lock.notifyAll(); }
			}
		});
		buttonPanel.add(cancelButton);
		
		frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		Dimension preferredSize = frame.getPreferredSize();
		// The frame size is fixed from the narrower 20-column fields, plus 50 pixels of height.
		preferredSize.height += 50;
		frame.setSize(preferredSize);
		
		// Widen the fields after the frame size has been fixed
		hmcNameField.setColumns(50);
		hmcUserIdField.setColumns(50);
		hmcPasswordField.setColumns(50);
		outputFilenameField.setColumns(50);
		managedSystemListField.setColumns(256);
		partitionListField.setColumns(256);
	}
	
	public boolean isRunning() { return this.running; }

	/**
	 * Empty fields are left out, and flags are added in a fixed order. For example, host hmc1,
	 * user admin and default boxes give -h hmc1 -u admin -e. Text is not trimmed, so a field
	 * holding only spaces is still passed.
	 */
	private void createArguments() {
		
		ArrayList<String> list = new ArrayList<String>();
		
		String hmc = hmcNameField.getText();
		String user = hmcUserIdField.getText();
		char[] password = hmcPasswordField.getPassword();
		String output = outputFilenameField.getText();
		String managedSystems = managedSystemListField.getText();
		String partitions = partitionListField.getText();
		
		if (!hmc.isEmpty()) { list.add("-h"); list.add(hmc); }
		if (!user.isEmpty()) { list.add("-u"); list.add(user); }
		// The password characters become a String so they fit the argument array.
		if (password.length>0) { list.add("-p"); list.add(new String(password)); }
		if (!output.isEmpty()) { list.add("-o"); list.add(output); }
		if (!managedSystems.isEmpty()) { list.add("-m"); list.add(managedSystems); }
		if (!partitions.isEmpty()) { list.add("-l"); list.add(partitions); }
		if (bypassExtendedCheckbox.isSelected()) { list.add("-e"); }
		if (strictCheckbox.isSelected()) { list.add("-s"); }
		
		args = list.toArray(new String[list.size()]);
	}

	public String[] getArgs() {
		return this.args;
	}
}

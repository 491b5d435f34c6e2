/*
 * Shows a modal Swing dialog with a label, a password field and an OK button, and collects what is
 * typed. popupDialog blocks until OK is clicked or Enter is pressed through the default button.
 * actionPerformed then copies the characters, hides the dialog and disposes its owner frame. After
 * that, getPassword returns the value, which stays null if the dialog was closed another way.
 */
package com.gu.utils.password;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class PasswordBox implements ActionListener {

	private String password;

	private JDialog myDialog;
	private JPasswordField myPasswordField;

	public void popupDialog(String question) {

		JFrame myFrame = new JFrame();
		myDialog = new JDialog(myFrame, question, true);

		myDialog.getContentPane().setLayout(new GridLayout(3, 1));
		myDialog.getContentPane().add(new JLabel(question));
		myPasswordField = new JPasswordField();
		myDialog.getContentPane().add(myPasswordField);
		JButton myButton = new JButton("OK");
		myDialog.getContentPane().add(myButton);
		myButton.addActionListener(this);
		myDialog.getRootPane().setDefaultButton(myButton);
		// Width is 10 pixels per character of the question, so a 50-character question gives a 500
		// by 100 dialog.
		myDialog.setSize(10 * question.length(), 100);
		myDialog.setVisible(true);

	}

	public void actionPerformed(ActionEvent e) {
		password = new String(myPasswordField.getPassword());
		myDialog.setVisible(false);
		// releases the frame and the dialog it owns
		myDialog.getOwner().dispose();
	}

	public String getPassword() {
		return password;
	}

}

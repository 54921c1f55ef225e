/*
 * Swing panel that both starts the chat program and shows it, with the first typed word picking a
 * server or a client role. Every line typed in the field goes to actionPerformed, which steps
 * through the state byte, so a client must give a name and then connect before chat messages are
 * sent. ClientImpl and ServerImpl call showMessage to display text, and closing the window
 * unsubscribes a connected client before the process exits.
 */
package uk.me.piggott.simplechat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * SimpleChat
 * uk.me.piggott.simplechat.GUI.java
 * Graphical user interface panel.
 * Simple chat client/server using Java RMI (Remote Method Invocation).
 */
public class GUI extends JPanel implements ActionListener, WindowListener
{
	private static final long serialVersionUID = 1L;
	private static final String VERSION = "Version 1.0.1";
	private JTextArea messageArea;
	private JTextField userInput;
	private JScrollPane messageAreaScrollPane;
	private JFrame frame; 
	private Client client;
	private Server server; // Held so that RMI does not let the exported server be garbage collected.
	/**
	 * Input stage: 0 chooses the role, 5 takes the client name, 6 the server address, 7 sends chat
	 * lines, and 10 marks a running server, for which typed input is ignored.
	 */
	private byte state;
	
	public GUI(JFrame frame)
	{
		super(new BorderLayout());
		state = 0;
		this.frame = frame;
		
		// Create etched border.
		Border etch = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);			
		
		// Add message area.
		messageArea = new JTextArea("Type server to run a server, or client to start as a client:");
		messageArea.setEditable(false);
		messageArea.setLineWrap(true);
		messageAreaScrollPane = new JScrollPane(messageArea);
		messageAreaScrollPane.setPreferredSize(new Dimension(640,480));
		messageAreaScrollPane.setBorder(etch);		
		
		// Keep the message area at the bottom when a message is added.
		messageAreaScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				// Moving the caret to the end of the text on each scroll bar adjustment keeps the
				// newest appended line in view.
				messageArea.setCaretPosition(messageArea.getDocument().getLength());
			}
		});
		
		// Add user input area.
		userInput = new JTextField();
		userInput.setBorder(etch);
		userInput.addActionListener(this);		
		
		// Add message area and user input area to the panel.
		add(messageAreaScrollPane, BorderLayout.CENTER);
		add(userInput, BorderLayout.PAGE_END);		
	}			
	
	public void showMessage(String message)
	{
		// Called on RMI threads too, so the message area is changed on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				messageArea.append("\n" + message);
			}
		});
	}
	
	// Handles any input from the user.	
	public void actionPerformed(ActionEvent event)
	{
		String input = userInput.getText();
		// The field is cleared before the state is handled; only a failed chat send puts the text
		// back.
		userInput.setText("");
		switch(state)
		{
			case 0: // Startup.
				messageArea.append("\n" + input);
				// Exact, case-sensitive match, so "Client" or " client" re-prompts.
				if (input.equals("client"))
				{					
					frame.setTitle("SimpleChatClient " + VERSION);					
					messageArea.append("\n\nEnter your name:");					
					state = 5;
				}
				else if (input.equals("server"))
				{					
					try 
					{
						// Creating the server starts the registry and binds it; on failure the
						// state stays 0, so the role prompt stays active.
						server = new ServerImpl(this);
						frame.setTitle("SimpleChatServer " + VERSION);
						state = 10;
					} 
					catch (RemoteException re) 
					{
						messageArea.append("\n\nSimpleChatServer initialisation error.");
					}
				}				
				else
				{
					messageArea.append("\n\nType server to run a server, or client to start as a client:");
				}
				break;
				
			case 5: // Set name.				
				messageArea.append("\n" + input);				
				try 
				{
					// The name is taken as typed, empty included, and is prefixed to every chat
					// line this client sends.
					client = new ClientImpl(input, this);
					messageArea.append("\n\nEnter the server address:");
					state++;
				} catch (RemoteException re) 
				{
					messageArea.append("\nSimpleChatClient initialisation error.");
				}
				break;	
									
			case 6: // Connect to server.
				try
				{
					messageArea.append("\n" + input);
					messageArea.append("\n\nConnecting to " + input + "...");
					// Only a successful connect advances to state 7; each failure leaves state 6,
					// so the next line is tried as a new address.
					client.connect(input);				
					frame.setTitle("SimpleChatClient " + VERSION + " - Connected to " + input);					
					state++;
				}	
				catch (RemoteException re)
				{
					messageArea.append("\nError connecting to " + input + ".");
					messageArea.append("\nEnter the server address:");
				}
				catch (AlreadyBoundException abe)
				{
					messageArea.append("\nError binding to " + input + ".");
					messageArea.append("\nEnter the server address:");
				}
				catch (NotBoundException nbe)
				{
					messageArea.append("\nError binding to " + input +".");
					messageArea.append("\nEnter the server address:");
				}
				break;
				
			case 7: // Send chat message to server.
				// Blank lines are dropped; a sent line reaches this window only when the server
				// calls back update, not by appending here.
				if (!input.equals(""))
				{
					try 
					{
						client.sendMessage(client.getName() + ": " + input);
					} catch (RemoteException e) {
						messageArea.append("\nError communicating with server.");
						userInput.setText(input);  //Preserve user's message.
					}
				}
				break;
		}
	}

	public void windowActivated(WindowEvent arg0){}

	public void windowClosed(WindowEvent arg0){}

	public void windowClosing(WindowEvent arg0) 
	{
		// Only a connected client (state 7) unsubscribes first; disconnect errors are ignored so
		// the window still exits.
		switch(state)
		{
			case 7:
				try 
				{
					client.disconnect();					
				} catch (RemoteException e){
				} catch (NotBoundException f){}
				System.exit(0);
				break;
				
			default:
				System.exit(0);
				break;
		}		
	}

	public void windowDeactivated(WindowEvent arg0){}

	public void windowDeiconified(WindowEvent arg0){}

	public void windowIconified(WindowEvent arg0){}

	public void windowOpened(WindowEvent arg0) 
	{
		// Puts the cursor in the input field when the window first opens.
		userInput.requestFocusInWindow();		
	}	
	
	// Create GUI.
	public static void main(String[] args)
	{
		// Set look and feel to system default
		try {
			// Falls back to the default look and feel if the system one cannot be set.
			UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName());
		} catch (UnsupportedLookAndFeelException e) {
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {}
		
		// Create GUI.
		SwingUtilities.invokeLater(new Runnable() {
			// The frame is built on the event thread, and the panel is also its window listener,
			// so closing goes through windowClosing.
			public void run()
			{
				JFrame frame = new JFrame("SimpleChat " + VERSION);
				GUI gui = new GUI(frame);
				frame.add(gui);
				frame.addWindowListener(gui);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}	
}

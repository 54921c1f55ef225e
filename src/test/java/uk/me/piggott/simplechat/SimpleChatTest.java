/*
 * Drives the chat program end to end through its Swing windows. startServer opens one server
 * window before any test runs, and each test opens more windows with GUI.main, types lines into
 * each window's text field and reads its text area back. Every read and write runs on the event
 * thread through invokeAndWait, so what a check sees includes the updates already queued there.
 * The server is shared, so each test uses fresh client names and searches or counts substrings
 * instead of comparing whole transcripts.
 */
package uk.me.piggott.simplechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's jobs, driven as a user drives them: windows opened by GUI.main,
 * lines typed into the bottom field, results read from the windows.
 * One server (one RMI registry on port 1099) is shared by all the tests.
 */
public class SimpleChatTest
{
	private static final String QUESTION = "Type server to run a server, or client to start as a client:";
	private static JFrame server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = open();
		type(server, "server");
		System.gc(); // A server that no client has reached yet must survive a collection.
	}

	/**
	 * Flushes the event queue once so the new window exists, then takes the last frame returned as
	 * the one just created.
	 */
	private static JFrame open() throws Exception
	{
		GUI.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> {});
		Frame[] frames = Frame.getFrames();
		return (JFrame) frames[frames.length - 1];
	}

	private static GUI gui(JFrame frame)
	{
		// The GUI panel is expected as the first component of the content pane.
		return (GUI) frame.getContentPane().getComponent(0);
	}

	private static <T extends Component> T child(JFrame frame, Class<T> type)
	{
		// Only the GUI's direct children are searched, and the first of the requested type wins.
		for (Component c : gui(frame).getComponents())
		{
			if (type.isInstance(c))
			{
				return type.cast(c);
			}
		}
		throw new AssertionError("No " + type.getSimpleName() + " in the window");
	}

	private static void type(JFrame frame, String line) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			JTextField input = child(frame, JTextField.class);
			input.setText(line);
			// postActionEvent fires the field's action listeners as if Enter had been pressed.
			input.postActionEvent();
		});
	}

	private static String text(JFrame frame) throws Exception
	{
		String[] text = new String[1]; // Read on the event thread, after the messages queued there.
		// The text area is the view held in the scroll pane's viewport.
		SwingUtilities.invokeAndWait(() -> text[0] = ((JTextArea) child(frame, JScrollPane.class).getViewport().getView()).getText());
		return text[0];
	}

	private static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at fields declared by the object's own runtime class, not
		// its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static JFrame client(String name) throws Exception
	{
		JFrame frame = open();
		type(frame, "client");
		type(frame, name);
		type(frame, "localhost");
		return frame;
	}

	private static int count(String text, String part)
	{
		// The limit of -1 keeps trailing empty pieces: "xAyA" split on "A" gives three pieces, so
		// two occurrences; a text without the part gives one piece, so zero.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void startAsksAgainAfterAnUnknownWord() throws Exception
	{
		JFrame frame = open();
		assertEquals("SimpleChat Version 1.0.1", frame.getTitle());
		assertEquals(QUESTION, text(frame));
		type(frame, "hello");
		// The typed word is echoed, followed by a blank line, then the question is asked again.
		assertEquals(QUESTION + "\nhello\n\n" + QUESTION, text(frame));
	}

	@Test
	public void serverStartsAndASecondOneCannotTakeThePort() throws Exception
	{
		assertEquals("SimpleChatServer Version 1.0.1", server.getTitle());
		// (?s) lets .* cross newlines; the line must start with an hh:mm:ss time and a further
		// word inside the parentheses.
		assertTrue(text(server).matches("(?s).*\n\\(\\d\\d:\\d\\d:\\d\\d .+\\) SimpleChatServer started.*"));

		// The port is already held by the shared server, so this start fails and the window keeps
		// its plain title.
		JFrame second = open();
		type(second, "server");
		assertTrue(text(second).endsWith("\nserver\n\nSimpleChatServer initialisation error."));
		assertEquals("SimpleChat Version 1.0.1", second.getTitle());
	}

	@Test
	public void clientConnectsAndIsShownWhatItHasNotSeen() throws Exception
	{
		JFrame alice = open();
		type(alice, "client");
		assertEquals("SimpleChatClient Version 1.0.1", alice.getTitle());
		type(alice, "alice");
		assertTrue(text(alice).endsWith("\nalice\n\nEnter the server address:"));

		// The .invalid domain never resolves, so the connection fails and the address is asked for
		// again.
		type(alice, "nosuchhost.invalid");
		assertTrue(text(alice).endsWith("\nError connecting to nosuchhost.invalid.\nEnter the server address:"));

		type(alice, "localhost");
		assertEquals("SimpleChatClient Version 1.0.1 - Connected to localhost", alice.getTitle());
		assertTrue(text(server).contains(") alice connected"));
		assertTrue(text(alice).contains(") SimpleChatServer started"));

		JFrame bob = client("bob");
		assertTrue(text(bob).contains(") SimpleChatServer started"));
		assertTrue(text(bob).contains(") alice connected"));
		assertTrue(text(alice).contains(") bob connected"));
		// Exactly one copy each shows that history is not sent to alice a second time when bob
		// joins.
		assertEquals(1, count(text(alice), ") SimpleChatServer started"));
		assertEquals(1, count(text(alice), ") alice connected"));
	}

	@Test
	public void chatLineReachesEveryoneAndAnEmptyLineNothing() throws Exception
	{
		JFrame carol = client("carol");
		JFrame dan = client("dan");
		type(carol, "hi all");
		for (JFrame frame : new JFrame[] {server, carol, dan})
		{
			assertEquals(1, count(text(frame), ") carol: hi all"));
		}

		String before = text(server);
		// An empty line must add nothing to the server's text.
		type(carol, "");
		assertEquals(before, text(server));
	}

	@Test
	public void leavingIsShownToTheServerAndTheOthers() throws Exception
	{
		JFrame erin = client("erin");
		JFrame fred = client("fred");
		((Client) field(gui(erin), "client")).disconnect(); // What closing erin's window does before it exits.
		assertTrue(text(server).contains(") erin disconnected"));
		assertTrue(text(fred).contains(") erin disconnected"));

		type(fred, "still here");
		// Once disconnected, erin's window no longer receives chat lines.
		assertFalse(text(erin).contains("still here"));
	}

	@Test
	public void deadClientIsDroppedAndTheOthersGoOn() throws Exception
	{
		JFrame gina = client("gina");
		JFrame hugh = client("hugh");
		Vector<?> clients = (Vector<?>) field(field(gui(server), "server"), "clients");
		// Taken as a baseline because clients from other tests may still be in the list.
		int connected = clients.size();
		// Forcibly unexporting gina's client makes the server's next call to it fail, which should
		// remove it from the list.
		UnicastRemoteObject.unexportObject((Client) field(gui(gina), "client"), true);

		type(hugh, "anyone?");
		assertTrue(text(server).contains(") hugh: anyone?"));
		assertTrue(text(hugh).contains(") hugh: anyone?"));
		assertFalse(text(gina).contains("anyone?"));
		assertEquals(connected - 1, clients.size());
	}
}

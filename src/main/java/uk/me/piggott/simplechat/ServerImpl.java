/*
 * Chat server that keeps the whole message history in order, stamps each entry with the time, and
 * calls update on every subscribed client after each change. Clients fetch entries by index
 * through getMessagesSize and getMessage, and messages are only ever appended, so indexes stay
 * valid. The constructor starts an RMI registry on the default port and binds the exported server
 * there as "SimpleChat", where ClientImpl.connect looks it up.
 */
package uk.me.piggott.simplechat;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * SimpleChat Server
 * uk.me.piggott.simplechat.ServerImpl.java
 * Server RMI implementation.
 * Simple chat server using Java RMI (Remote Method Invocation).
 */
public class ServerImpl implements Server
{
	private Vector<Client> clients;
	private ArrayList<String> messages;
	private SimpleDateFormat df;
	private Registry registry;
	private GUI gui;
	
	public ServerImpl(GUI gui) throws RemoteException
	{
		clients = new Vector<Client>();
		messages = new ArrayList<String>();
		registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);		
		Server stub = (Server) UnicastRemoteObject.exportObject(this, 0);
		registry.rebind("SimpleChat", stub);
		df = new SimpleDateFormat("HH:mm:ss z");
		this.gui = gui;
		messages.add("(" + df.format(new Date()) + ") SimpleChatServer started");
		gui.showMessage("(" + df.format(new Date()) + ") SimpleChatServer started");
	}	
	
	public synchronized void sendMessage(String message)
	{
		messages.add("(" +df.format(new Date()) + ") " + message);
		gui.showMessage("(" +df.format(new Date()) + ") " + message);
		notifyClients();
	}
	
	private void notifyClients()
	{			
		// Clients whose calls fail with a connection error or a no-such-object error are collected
		// and removed after the loop, since removing from the Vector while iterating it would
		// throw ConcurrentModificationException; any other RemoteException leaves the client
		// subscribed.
		Vector<Client> deadSubs = null; // lazily created list of dead subscribers
	    for (Client client : clients)
	    {	    	
	    	try
	    	{
	    		// Runs with the server lock held; the client's update then calls back
	    		// getMessagesSize and getMessage, which take no lock, so that callback does not
	    		// wait on it.
	    		client.update();
	    	} catch (ConnectException | ConnectIOException ce) // client may have crashed, lost connection or become unreachable.
	    	{	    		
	    		if (deadSubs == null)
				{
					deadSubs = new Vector<Client>();
				}
				deadSubs.addElement(client);
			} catch (NoSuchObjectException nsoe) // RMI connection garbage collected.
			{
				if (deadSubs == null)
				{
					deadSubs = new Vector<Client>();
				}
				deadSubs.addElement(client);
			} catch (RemoteException re) {}
	    }
						
		if (deadSubs!= null)
		{
			for (Client client : deadSubs)
			{
				clients.remove(client); // clean up
			}
		}		
	}

	public synchronized void subscribe(Client client)
	{
		// Added before notifying, so the new client's first update fetches the whole history
		// including its own connect line.
		clients.add(client);		
		try 
		{
			messages.add("(" + df.format(new Date()) + ") " +  client.getName() + " connected");
			gui.showMessage("(" + df.format(new Date()) + ") " +  client.getName() + " connected");
		} catch (RemoteException e) {
			messages.add("(" + df.format(new Date()) + ") A user attempted to connect and failed.");
			gui.showMessage("(" + df.format(new Date()) + ") A user attempted to connect and failed.");			
		}
		notifyClients();
	}

	public synchronized void unSubscribe(Client client)
	{
		// Removed before notifying, so the leaving client is not asked to update.
		clients.remove(client);		
		try 
		{
			messages.add("(" + df.format(new Date()) + ") " + client.getName() + " disconnected");
			gui.showMessage("(" + df.format(new Date()) + ") " + client.getName() + " disconnected");
		} catch (RemoteException e) {
			messages.add("(" + df.format(new Date()) + ") A user disconnected.");
			gui.showMessage("(" + df.format(new Date()) + ") A user disconnected.");
		}
		notifyClients();
	}

	public String getMessage(int number)
	{
		return messages.get(number);
	}
	
	public int getMessagesSize()
	{
		return messages.size();
	}	
}

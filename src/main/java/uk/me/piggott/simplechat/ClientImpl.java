/*
 * Chat client endpoint that finds the server bound as "SimpleChat" in the registry on the given
 * host, subscribes itself, and keeps a local copy of the server's message list. The constructor
 * exports the object so the server can call update on it after each change. connect must run
 * before sendMessage, update or disconnect, since they all use the server reference it sets.
 */
package uk.me.piggott.simplechat;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

/**
 * SimpleChat Client
 * uk.me.piggott.simplechat.ClientImpl.java
 * Client RMI implementation.
 * Simple chat client using Java RMI (Remote Method Invocation).
 */
public class ClientImpl implements Client
{
	private ArrayList<String> messageList;	
	private Server server;	
	private String clientName;	
	private Registry registry;	
	private GUI gui;
	
	public String getName()
	{
		return clientName;
	}
	
	public ClientImpl(String clientName, GUI gui) throws RemoteException
	{
		messageList = new ArrayList<String>();
		this.clientName = clientName;
		this.gui = gui;
		UnicastRemoteObject.exportObject(this,0);		
	}

	public void connect(String url) throws NotBoundException, RemoteException
	{
		if (!(server == null))
		{
			server.unSubscribe(this);
		}			
		
		this.registry = LocateRegistry.getRegistry(url, Registry.REGISTRY_PORT);
		this.server = (Server) (registry.lookup("SimpleChat"));			
		server.subscribe(this);
	}		
		
	public void disconnect() throws RemoteException, NotBoundException
	{
		server.unSubscribe(this);
		server = null;
	}

	public void sendMessage(String message) throws RemoteException
	{
		server.sendMessage(message);
	}

	public synchronized void update() throws RemoteException
	{		
		int messagesSize = server.getMessagesSize();
		// Starting from the local count pulls only new messages: holding 3 with 5 on the server
		// fetches and shows indexes 3 and 4.
		for (int i = messageList.size(); i < messagesSize; i++)
		{
			String message = server.getMessage(i);
			messageList.add(message);
			gui.showMessage(message);
		}
	}
}

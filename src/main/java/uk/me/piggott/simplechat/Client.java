package uk.me.piggott.simplechat;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * SimpleChat Client
 * uk.me.piggott.simplechat.Client.java
 * Client RMI interface definition.
 * Simple chat client using Java RMI (Remote Method Invocation).
 */
public interface Client extends Remote
{
	void update() throws RemoteException;
	void sendMessage(String message) throws RemoteException;
	void disconnect() throws RemoteException, NotBoundException;
	String getName() throws RemoteException;
	void connect(String url) throws RemoteException, AlreadyBoundException, NotBoundException;
}

package uk.me.piggott.simplechat;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * SimpleChat Server
 * uk.me.piggott.simplechat.Server.java
 * Server RMI interface definition.
 * Simple chat server using Java RMI (Remote Method Invocation).
 */
public interface Server extends Remote
{
	void subscribe(Client client) throws RemoteException;
	void unSubscribe(Client client) throws RemoteException, NotBoundException;
	void sendMessage(String message) throws RemoteException;
	int getMessagesSize() throws RemoteException;
	String getMessage(int number) throws RemoteException;
}

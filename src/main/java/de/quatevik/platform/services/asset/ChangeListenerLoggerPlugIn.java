/*
 * RMI remote interface that receives logger events, one per update call.
 */
package de.quatevik.platform.services.asset;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ChangeListenerLoggerPlugIn extends Remote {

	public void update(final ChangeListenerLoggerEvent event) throws RemoteException;
	
}

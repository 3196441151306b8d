/*
 * RMI server object that receives logger events and inserts them into the view's shared tree. The
 * constructor exports this object and creates a registry on the default port, both on sockets
 * bound to localhost. It then points the security policy and codebase properties at bundle
 * resources and installs a security manager if none is set. bind and unbind then publish or
 * withdraw the object under a fixed name in that registry.
 */
package de.quatevik.platform.services.asset;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class ChangeListenerLoggerPlugInImpl extends UnicastRemoteObject implements
 ChangeListenerLoggerPlugIn {

	private static final long serialVersionUID = 6776421436939388188L;
	
	private static final String HOST = "localhost";

	private static final String SERVICE = "RMIUpdate";
	
	/**
	 * Binds each server socket to the loopback address; a backlog of 0 means the default queue
	 * length is used.
	 */
	private static final RMIServerSocketFactory LOCAL_SOCKETS = new RMIServerSocketFactory() {
		
		@Override
		public ServerSocket createServerSocket(final int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getByName(HOST));
		}
		
	};
	
	public ChangeListenerLoggerPlugInImpl() throws RemoteException {
		super(0, null, LOCAL_SOCKETS);
		// bind and unbind look up this registry on port 1099 at localhost, so it must exist before
		// either is called.
		LocateRegistry.createRegistry(Registry.REGISTRY_PORT, null, LOCAL_SOCKETS);
		final Bundle bundle = Activator.getDefault().getBundle();
		try {
			final URL rscUrl = FileLocator.toFileURL(
					FileLocator.find(bundle, new Path("/rsc/rmi.policy"), null));
			System.setProperty("java.security.policy", rscUrl.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			final URL binUrl = FileLocator.toFileURL(
					FileLocator.find(bundle, new Path("/bin/"), null));
			System.setProperty("java.rmi.server.codebase", binUrl.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Installed only when absent, so an existing manager is kept.
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new RMISecurityManager());
	}
	
	@Override
	public void update(final ChangeListenerLoggerEvent event) throws RemoteException {
		// Runs on an RMI thread; insertEvent hands its viewer refresh to the display thread
		// itself.
		Logging.getContentProvider().insertEvent(event);
	}
	
	public void unbind() {
		try {
			// Failures, such as the name not being bound, are only printed.
			Naming.unbind("rmi://" + HOST + "/" + SERVICE);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public void bind() {
		try {
			// rebind replaces any object already registered under the name, so repeated binds do
			// not fail on the name.
			Naming.rebind("rmi://" + HOST + "/" + SERVICE, this);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
}

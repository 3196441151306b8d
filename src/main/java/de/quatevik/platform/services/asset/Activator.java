package de.quatevik.platform.services.asset;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. It creates the remote object that the view binds while it is open.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	ChangeListenerLoggerPlugInImpl clLogger;

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Needs the default instance and its bundle already set.
		clLogger = new ChangeListenerLoggerPlugInImpl();
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns the image icons/<name> of this plug-in's bundle.
	 */
	public static ImageDescriptor getImageDescriptor(final String name) {
		return ImageDescriptor.createFromURL(FileLocator.find(getDefault().getBundle(), new Path("icons/" + name), null));
	}

}

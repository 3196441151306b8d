/*
 * Eclipse view that shows the logged change-listener calls as a filterable tree, with a properties
 * panel below it and a Clear button. When the view is created it binds the RMI logger object. It
 * reuses one static content provider across view instances, so the tree outlives a closed view.
 * Selecting a listener node fills two side-by-side labels, captions on the left and values on the
 * right. Selecting a handler node or nothing empties them. Disposing the view unbinds the logger
 * and frees the cached images.
 */
package de.quatevik.platform.services.asset;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.part.ViewPart;

import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerPersistEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerStartEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.ChangeListenerNode;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.HandlerNode;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.Node;

public class Logging extends ViewPart {

	public static final String ID = "cllogger.views.Logging";

	private TreeViewer viewer;

	/**
	 * Static so that RMI updates reach the same tree through getContentProvider; it stays null
	 * until the first view is created.
	 */
	private static ChangeListenerLoggerTree contentProvider;
	
	private Label properties;
	
	private Label propertiesDesc;
	
	/**
	 * Maps each image descriptor to the one image made from it, so each icon is created once and
	 * freed in dispose.
	 */
	private Map imageCache = new HashMap();
	
	public Logging() {

	}

	public class TreeLabelProvider extends LabelProvider {

		@Override
		public String getText (final Object element) {
			if (element instanceof HandlerNode)
				return ((HandlerNode) element).getHandlerName();
			else
				return ((ChangeListenerNode) element).getEvent().getChangeListenerName();
		}
		
		@Override
		public Image getImage (final Object element) {
			ImageDescriptor descriptor = null;
			if (element instanceof HandlerNode) {
				descriptor = Activator.getImageDescriptor("Handler.png");
			} else if (element instanceof ChangeListenerNode) {
				final ChangeListenerLoggerEvent event = ((ChangeListenerNode) element).getEvent();
				if (event instanceof ChangeListenerLoggerPersistEvent) {
					descriptor = Activator.getImageDescriptor("Persist.png");
				} else {
					// Any event that is not a persist event is cast to a start event. Deferred and
					// instant listeners get different icons.
					if (((ChangeListenerLoggerStartEvent) event).isDeferred())
						descriptor = Activator.getImageDescriptor("Uhr.png");
					else
						descriptor = Activator.getImageDescriptor("Instant.png");
				}
			} else {
				return null;
			}
			// Reuses an image made earlier for this descriptor instead of creating a new one on
			// every call.
			Image image = (Image) imageCache.get(descriptor);
			if (image == null) {
				image = descriptor.createImage();
				imageCache.put(descriptor, image);
			}
			return image;
		}
		
	}
	
	@Override
		public void createPartControl(final Composite parent) {
		// Publishes the logger under its RMI name so clients can look it up from now on.
		Activator.getDefault().clLogger.bind();
		parent.setLayout(new GridLayout(1, true));

		final PatternFilter filter = new CustomPatternFilter();
		// A leading wildcard lets filter text match inside a word; for example, Listener matches
		// DeferredChangeListener.
		filter.setIncludeLeadingWildcard(true);
		final FilteredTree tree = new FilteredTree(parent,
				SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL, filter, true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		viewer = tree.getViewer();
		// Created only for the first view; later views reuse it and so still show events logged
		// earlier.
		if (contentProvider == null)
			contentProvider = new ChangeListenerLoggerTree();
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new TreeLabelProvider());

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// An empty selection clears both labels and lays the parent out again so the
				// labels fit their new text.
				if (event.getSelection().isEmpty()) {
					properties.setText("");
					propertiesDesc.setText("");
					parent.layout(true, true);
					return;
				}
				if (event.getSelection() instanceof IStructuredSelection) {
					// Only the first selected element is shown, even though multiple selection is
					// enabled.
					final Node node = (Node) ((IStructuredSelection) event.getSelection()).getFirstElement();
					if (node.getClass() == HandlerNode.class) {
						properties.setText("");
						propertiesDesc.setText("");
						parent.layout(true, true);
						return;
					}
					final ChangeListenerLoggerEvent logEvent = ((ChangeListenerNode) node).getEvent();
					final Class clazz = logEvent.getClass();
					String desc = "";
					String prop = "";
					// Uses the same interface-index check as the tree: the event class must
					// declare its specific interface second.
					if (clazz.getInterfaces()[1] == ChangeListenerLoggerStartEvent.class) {
						final ChangeListenerLoggerStartEvent loggerEvent = (ChangeListenerLoggerStartEvent) logEvent;
						// desc and prop are built line for line so each caption sits beside its
						// value. For example, a start event that is not on a mixin gives seven
						// caption lines and seven value lines; one on a mixin gives nine of each.
						desc = desc + (loggerEvent.isDeferred() ? "DeferredChangeListener:\n" : "InstantChangeListener:\n") +
							"Handled by:\n" +
							"Invoked on Feature:\n" +
							"   of Type:\n";
						prop = prop + loggerEvent.getChangeListenerName() + "\n" +
							loggerEvent.getHandler() + "\n" +
							loggerEvent.getFeatureName() + "\n" +
							loggerEvent.getFeatureType() + "\n";
						if (loggerEvent.isOnMixin()) {
							desc = desc + "Through Mixin:\n" +
								"   of Type:\n";
							prop = prop + loggerEvent.getMixinName() + "\n" +
								loggerEvent.getMixinType() + "\n";
						}
						desc = desc + "Owned by Entity:   \n" +
							"   of Type:\n" +
							"With Diff:";
						prop = prop + loggerEvent.getEntityName() + "\n" +
							loggerEvent.getEntityType() + "\n" +
							loggerEvent.getDiff().toString();
					} else if (clazz.getInterfaces()[1] == ChangeListenerLoggerPersistEvent.class) {
						final ChangeListenerLoggerPersistEvent loggerEvent = (ChangeListenerLoggerPersistEvent) logEvent;
						desc = desc + "Persistent Event:\n" +
							"Handled by:\n" +
							"On Mixin:\n" +
							"   of Type:\n" +
							"Owned by Entity:   \n" +
							"   of Type:";
						prop = prop + loggerEvent.getChangeListenerName() + "\n" +
							loggerEvent.getHandler() + "\n" +
							loggerEvent.getMixinName() + "\n" +
							loggerEvent.getMixinType() + "\n" +
							loggerEvent.getEntityName() + "\n" +
							loggerEvent.getEntityType();
					}

					properties.setText(prop);
					propertiesDesc.setText(desc);
					parent.layout(true, true);
				}
			}

		});

		// Input is the root node; getElements ignores it and returns root's children.
		viewer.setInput(contentProvider.getRoot());

		final Group labelGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
		labelGroup.setText("Properties");
		labelGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns: captions in propertiesDesc and values in properties, both filled by the
		// selection listener.
		labelGroup.setLayout(new GridLayout(2, false));

		propertiesDesc = new Label(labelGroup, SWT.NONE);
		propertiesDesc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		properties = new Label(labelGroup, SWT.NONE);
		properties.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
		final ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		
		final ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setText("Clear");
		toolItem.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(final Event event) {
				// Empties the shared tree, so this view and any later one start without the
				// earlier history.
				contentProvider.clear();
			}
			
		});
	}
	
	/**
	 * The labels exist only after createPartControl, so it must run before this method or
	 * updateProperties.
	 */
	public void updatePropertiesDesc(final String propertiesDesc) {
		this.propertiesDesc.setText(propertiesDesc);
	}
	
	public void updateProperties(final String properties) {
		this.properties.setText(properties);
	}
	
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public static ChangeListenerLoggerTree getContentProvider() {
		return contentProvider;
	}
	
	@Override
	public void dispose() {
		System.out.println("Dispose was called!");
		// Withdraws the RMI name; the static content provider and its tree are kept for the next
		// view.
		Activator.getDefault().clLogger.unbind();
		final Iterator i = imageCache.values().iterator();
		while (i.hasNext())
			((Image) i.next()).dispose();
		imageCache.clear();
	}
	
}

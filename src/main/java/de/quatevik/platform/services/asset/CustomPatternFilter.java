/*
 * Tree filter that matches a node against its text fields, not only its label. A handler node
 * matches on its handler name. A listener node matches on its listener and handler names. For
 * start events it also matches on feature, entity, diff, a deferred or instant keyword and, when
 * invoked on a mixin, the mixin fields. Persist events add entity and mixin fields. Each group
 * returns as soon as anything matches.
 */
package de.quatevik.platform.services.asset;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerPersistEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerStartEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.ChangeListenerNode;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.HandlerNode;

public class CustomPatternFilter extends PatternFilter {

	/**
	 * Any element that is not a listener node is cast to a handler node, since the tree elements
	 * are only these two kinds.
	 */
	protected boolean isLeafMatch(final Viewer viewer, final Object element) {
		if (element instanceof ChangeListenerNode)
			return isCLLeafMatch((ChangeListenerNode) element);
		else
			return wordMatches(((HandlerNode) element).getHandlerName());
	}
	
	private boolean isCLLeafMatch(final ChangeListenerNode element) {
		final ChangeListenerLoggerEvent event = element.getEvent();
		boolean result = wordMatches(event.getChangeListenerName());
		result |= wordMatches(event.getHandler());
		if (result) return true;
		
		if (event instanceof ChangeListenerLoggerStartEvent) {
			final ChangeListenerLoggerStartEvent start = (ChangeListenerLoggerStartEvent) event;
			
			result |= wordMatches(start.getFeatureName());
			result |= wordMatches(start.getFeatureType());
			if (result) return true;
			
			result |= wordMatches(start.getEntityName());
			result |= wordMatches(start.getEntityType());
			if (result) return true;
			
			result |= wordMatches(start.getDiff());
			if (result) return true;
			
			// Lets the filter text select listeners by kind; for example, Deferred matches every
			// deferred start event.
			result |= wordMatches(start.isDeferred() ? "DeferredChangeListener" : "InstantChangeListener");
			if (result) return true;
			
			// Mixin fields count only when the event was invoked on a mixin.
			if (start.isOnMixin()) {
				result |= wordMatches(start.getMixinName());
				result |= wordMatches(start.getMixinType());
			}
		} else if (event instanceof ChangeListenerLoggerPersistEvent) {
			final ChangeListenerLoggerPersistEvent persist = (ChangeListenerLoggerPersistEvent) event;
			
			result |= wordMatches(persist.getEntityName());
			result |= wordMatches(persist.getEntityType());
			if (result) return true;
			
			result |= wordMatches(persist.getMixinName());
			result |= wordMatches(persist.getMixinType());
		}
		return result;
	}
	
}

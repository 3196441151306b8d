/*
 * Event types that the logger receives. Every event names its handler and its change listener. A
 * start event adds feature, entity, diff and deferral details, plus mixin details when it was
 * invoked on a mixin. A persist event adds mixin and entity details.
 */
package de.quatevik.platform.services.asset;

public interface ChangeListenerLoggerEvent {

	
	public String getHandler();
	
	public String getChangeListenerName();
	
	public interface ChangeListenerLoggerStartEvent extends ChangeListenerLoggerEvent {
			
		public String getFeatureName();
		
		public String getFeatureType();
		
		public String getEntityName();
		
		public String getEntityType();
		
		public boolean isOnMixin();
		
		public String getMixinName();
		
		public String getMixinType();
		
		public String getDiff();
		
		public boolean isDeferred();
		
	}
	
	public interface ChangeListenerLoggerPersistEvent extends ChangeListenerLoggerEvent {
		
		public String getMixinName();
		
		public String getMixinType();
		
		public String getEntityName();
		
		public String getEntityType();
	}

	/**
	 * Carries no data; receiving it only closes the listener node that is currently open.
	 */
	public interface ChangeListenerLoggerEndEvent extends ChangeListenerLoggerEvent {
		
		
	}
	
}

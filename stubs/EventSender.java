/*
 * Stands in for the platform server, which runs the change listeners and reports them to the
 * Change Listener Logger. It does the reporting part only: it reads events from a text file and
 * sends them, in the file's order, to rmi://localhost/RMIUpdate.
 *
 * One event a line, its fields separated by '|'; blank lines and lines starting with '#' are skipped:
 *   start|handler|listener|feature name|feature type|entity name|entity type|diff|deferred[|mixin name|mixin type]
 *   persist|handler|listener|mixin name|mixin type|entity name|entity type
 *   end|handler|listener
 */
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerEndEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerPersistEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerStartEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerPlugIn;

public class EventSender {

	private static final String SERVICE = "rmi://localhost/RMIUpdate";

	/**
	 * The values of an event's getters, in the order of its line. Each event class declares
	 * Serializable first and its event interface second, as the logger tells the kinds apart by the
	 * second interface.
	 */
	abstract static class Sent implements Serializable {
		protected final String[] v;

		Sent(final String[] v) {
			this.v = v;
		}

		public String getHandler() { return v[0]; }
		public String getChangeListenerName() { return v[1]; }
		public String getEntityName() { return v[4]; }
		public String getEntityType() { return v[5]; }
	}

	static class Start extends Sent implements Serializable, ChangeListenerLoggerStartEvent {
		Start(final String[] v) { super(v); }
		public String getFeatureName() { return v[2]; }
		public String getFeatureType() { return v[3]; }
		public String getDiff() { return v[6]; }
		public boolean isDeferred() { return Boolean.parseBoolean(v[7]); }
		public boolean isOnMixin() { return v.length == 10; }
		public String getMixinName() { return isOnMixin() ? v[8] : null; }
		public String getMixinType() { return isOnMixin() ? v[9] : null; }
	}

	static class Persist extends Sent implements Serializable, ChangeListenerLoggerPersistEvent {
		Persist(final String[] v) { super(v); }
		public String getMixinName() { return v[2]; }
		public String getMixinType() { return v[3]; }
	}

	static class End extends Sent implements Serializable, ChangeListenerLoggerEndEvent {
		End(final String[] v) { super(v); }
	}

	private static ChangeListenerLoggerEvent parse(final String line) {
		final String[] fields = line.split("\\|", -1);
		final String[] v = new String[fields.length - 1];
		for (int i = 0; i < v.length; i++)
			v[i] = fields[i + 1].trim();
		switch (fields[0].trim()) {
		case "start":
			if ((v.length == 8 || v.length == 10) && (v[7].equals("true") || v[7].equals("false")))
				return new Start(v);
			break;
		case "persist":
			if (v.length == 6)
				return new Persist(v);
			break;
		case "end":
			if (v.length == 2)
				return new End(v);
			break;
		}
		return null;
	}

	public static void main(final String[] args) throws Exception {
		if (args.length != 1)
			fail("usage: EventSender <events file>");
		final List<ChangeListenerLoggerEvent> events = new ArrayList<ChangeListenerLoggerEvent>();
		final List<String> lines = Files.readAllLines(Paths.get(args[0]));
		for (int i = 0; i < lines.size(); i++) {
			final String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			final ChangeListenerLoggerEvent event = parse(line);
			if (event == null)
				fail(args[0] + ":" + (i + 1) + ": cannot read the event: " + line);
			events.add(event);
		}
		final ChangeListenerLoggerPlugIn logger;
		try {
			logger = (ChangeListenerLoggerPlugIn) Naming.lookup(SERVICE);
		} catch (final NotBoundException e) {
			fail(SERVICE + " is not bound: open the Change Listener Logger view first");
			return;
		} catch (final RemoteException e) {
			fail("no RMI registry answers at localhost:1099: start the workbench and open the Change Listener Logger view (" + e.getMessage() + ")");
			return;
		}
		for (final ChangeListenerLoggerEvent event : events)
			logger.update(event);
		System.out.println("sent " + events.size() + " events to " + SERVICE);
	}

	private static void fail(final String message) {
		System.err.println(message);
		System.exit(1);
	}

}

/*
 * Tests the Change Listener Logger view from RMI binding to display. Once per run, the Activator
 * is started against a mocked bundle context. Each test then opens a fresh view on a new shell and
 * empties the content provider. Events reach the view either through the RMI name that the view
 * binds or straight through the Activator's logger object. Results are checked in the content
 * provider's node tree, the SWT tree widget, the pattern filter and the two labels of the
 * properties group. The shell's children are read by position: the filtered tree first, the
 * properties group second and the toolbar third.
 */
package de.quatevik.platform.services.asset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.Serializable;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.internal.util.PrefUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerEndEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerPersistEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerEvent.ChangeListenerLoggerStartEvent;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.ChangeListenerNode;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.HandlerNode;
import de.quatevik.platform.services.asset.ChangeListenerLoggerTree.Node;

/**
 * Does the workbench's part only: starts the Activator with a bundle that gives the project root's
 * files, and opens the view on a shell.
 */
public class LoggingTest {

	/**
	 * Lookups on this name succeed only while a view is open, as the bind and unbind tests check.
	 */
	private static final String NAME = "rmi://localhost/RMIUpdate";

	/**
	 * Created once and reused by every test, since all shells and the sender loop dispatch on it.
	 */
	private static Display display;

	private Shell shell;

	private Logging view;

	/** A sender's event classes declare Serializable first and their event interface second. */
	abstract static class Sent implements Serializable {
		/**
		 * Only the handler and listener names vary. The other getters return fixed words that the
		 * filter and properties tests look for.
		 */
		private final String handler, name;

		Sent(final String handler, final String name) {
			this.handler = handler;
			this.name = name;
		}

		public String getHandler() { return handler; }
		public String getChangeListenerName() { return name; }
		public String getMixinName() { return "mname"; }
		public String getMixinType() { return "mtype"; }
		public String getEntityName() { return "ename"; }
		public String getEntityType() { return "etype"; }
	}

	/**
	 * The tests expect deferred to choose between the DeferredChangeListener and
	 * InstantChangeListener captions, and onMixin to decide whether the mixin fields are shown and
	 * matched.
	 */
	static class Start extends Sent implements Serializable, ChangeListenerLoggerStartEvent {
		private final boolean deferred, onMixin;

		Start(final String handler, final String name, final boolean deferred, final boolean onMixin) {
			super(handler, name);
			this.deferred = deferred;
			this.onMixin = onMixin;
		}

		public String getFeatureName() { return "fname"; }
		public String getFeatureType() { return "ftype"; }
		public String getDiff() { return "diff"; }
		public boolean isDeferred() { return deferred; }
		public boolean isOnMixin() { return onMixin; }
	}

	/**
	 * Has no feature name, feature type or diff getters, so the filter test expects "fname" not to
	 * match a persist node.
	 */
	static class Persist extends Sent implements Serializable, ChangeListenerLoggerPersistEvent {
		Persist(final String handler, final String name) { super(handler, name); }
	}

	static class End extends Sent implements Serializable, ChangeListenerLoggerEndEvent {
		End(final String handler, final String name) { super(handler, name); }
	}

	@BeforeAll
	static void startPlugIn() throws Exception {
		display = Display.getDefault();
		// The workbench gives the UI preference store that FilteredTree reads.
		PrefUtil.setUICallback(new PrefUtil.ICallback() {
			private final PreferenceStore store = new PreferenceStore();

			public IPreferenceStore getPreferenceStore() { return store; }
			public void savePreferences() { }
		});
		// Resolves entry paths against the working directory, so icons/<name> is read from the
		// project root. It returns null for absent files, as a bundle does for a missing entry.
		final Bundle bundle = mock(Bundle.class);
		when(bundle.getEntry(anyString())).thenAnswer(call -> {
			final File file = new File(new File("").getAbsoluteFile(), call.getArgument(0, String.class));
			return file.exists() ? file.toURI().toURL() : null;
		});
		final BundleContext context = mock(BundleContext.class);
		when(context.getBundle()).thenReturn(bundle);
		// start sets the static default before it creates the logger, which getImageDescriptor and
		// the tests' Activator.getDefault() rely on.
		new Activator().start(context);
	}

	/**
	 * The content provider is reached through Logging's static accessor. Clearing it after the
	 * view opens makes each test start from an empty root.
	 */
	@BeforeEach
	void openView() {
		shell = new Shell(display);
		view = new Logging();
		view.createPartControl(shell);
		Logging.getContentProvider().clear();
	}

	/**
	 * A test that disposes the view itself sets view to null so that it is not disposed twice.
	 */
	@AfterEach
	void closeView() {
		if (view != null)
			view.dispose();
		shell.dispose();
	}

	/** Sends from another thread, as the platform server does, while this UI thread dispatches. */
	private static void send(final ChangeListenerLoggerEvent... events) throws Exception {
		// The lookup runs on the UI thread before the sender starts, so a missing binding fails
		// the test at once.
		final ChangeListenerLoggerPlugIn remote = (ChangeListenerLoggerPlugIn) Naming.lookup(NAME);
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		final Thread sender = new Thread(() -> {
			try {
				for (final ChangeListenerLoggerEvent event : events)
					remote.update(event);
			} catch (final Exception e) {
				failure.set(e);
			}
		});
		sender.start();
		// Spinning readAndDispatch instead of calling join keeps the display thread serving events
		// while the update calls are in flight. A join would block that thread until the sender
		// ends.
		while (sender.isAlive())
			display.readAndDispatch();
		// An exception from the sender is rethrown on the test thread, because otherwise it would
		// be lost with that thread.
		if (failure.get() != null)
			throw failure.get();
	}

	private static List<Node> children(final Object node) {
		return ((Node) node).getChildren();
	}

	/**
	 * Relies on the FilteredTree being the first control that the view adds to the shell.
	 */
	private TreeViewer viewer() {
		return ((FilteredTree) shell.getChildren()[0]).getViewer();
	}

	@Test
	void openingTheViewBindsTheService() throws Exception {
		assertInstanceOf(ChangeListenerLoggerPlugIn.class, Naming.lookup(NAME));
	}

	@Test
	void closingTheViewUnbindsTheService() {
		view.dispose();
		view = null;
		assertThrows(NotBoundException.class, () -> Naming.lookup(NAME));
	}

	/**
	 * Worked trace: L1 opens under handler A, and L2 starts while L1 runs, so it nests under L1.
	 * After End L2, P1 also nests under L1. L3 opens a new handler B, so the widget shows two
	 * top-level items, the two handlers.
	 */
	@Test
	void sentEventsBuildTheTree() throws Exception {
		send(new Start("A", "L1", false, false), new Start("A", "L2", true, false), new End("A", "L2"),
				new Persist("A", "P1"), new End("A", "P1"), new End("A", "L1"), new Start("B", "L3", false, false));
		final List<Node> handlers = children(Logging.getContentProvider().getRoot());
		assertEquals(2, handlers.size());
		assertEquals("A", ((HandlerNode) handlers.get(0)).getHandlerName());
		assertEquals("B", ((HandlerNode) handlers.get(1)).getHandlerName());
		final List<Node> l1 = children(handlers.get(0));
		assertEquals(1, l1.size());
		assertEquals("L1", ((ChangeListenerNode) l1.get(0)).getEvent().getChangeListenerName());
		final List<Node> nested = children(l1.get(0));
		assertEquals(2, nested.size());
		assertEquals("L2", ((ChangeListenerNode) nested.get(0)).getEvent().getChangeListenerName());
		assertEquals("P1", ((ChangeListenerNode) nested.get(1)).getEvent().getChangeListenerName());
		assertTrue(children(nested.get(0)).isEmpty());
		assertEquals("L3", ((ChangeListenerNode) children(handlers.get(1)).get(0)).getEvent().getChangeListenerName());
		assertEquals(2, viewer().getTree().getItemCount());
	}

	/**
	 * The leading wildcard lets a word match inside a longer field. isLeafMatch is given no
	 * viewer, so only the node's own text is tested.
	 */
	private static boolean matches(final String word, final Object node) {
		final CustomPatternFilter filter = new CustomPatternFilter();
		filter.setIncludeLeadingWildcard(true);
		filter.setPattern(word);
		return filter.isLeafMatch(null, node);
	}

	/**
	 * A mixin start matches every field, including its deferred caption. An instant start matches
	 * neither the deferred caption nor "mname", even though its getter returns "mname", because
	 * onMixin is false. A handler node matches only its handler name.
	 */
	@Test
	void filterMatchesAnyFieldOfTheEvent() {
		final ChangeListenerLoggerTree tree = new ChangeListenerLoggerTree();
		final Node onMixin = tree.new ChangeListenerNode(null, new Start("A", "L1", true, true));
		for (final String word : new String[] { "L1", "A", "fname", "ftype", "ename", "etype", "diff",
				"DeferredChangeListener", "mname", "mtype" })
			assertTrue(matches(word, onMixin), word);
		assertFalse(matches("nowhere", onMixin));
		final Node instant = tree.new ChangeListenerNode(null, new Start("A", "L1", false, false));
		assertTrue(matches("InstantChangeListener", instant));
		assertFalse(matches("DeferredChangeListener", instant));
		assertFalse(matches("mname", instant));
		final Node persist = tree.new ChangeListenerNode(null, new Persist("A", "P1"));
		for (final String word : new String[] { "P1", "mname", "mtype", "ename", "etype" })
			assertTrue(matches(word, persist), word);
		assertFalse(matches("fname", persist));
		final Node handler = tree.new HandlerNode(null, new Persist("A", "P1"));
		assertTrue(matches("A", handler));
		assertFalse(matches("P1", handler));
	}

	/**
	 * Selecting with reveal set to true fires the viewer's selection listeners. The first label of
	 * the second shell child holds the captions, and the second holds the values, one per line.
	 */
	private String[] selectAndRead(final Object node) {
		viewer().setSelection(node == null ? StructuredSelection.EMPTY : new StructuredSelection(node), true);
		final Group group = (Group) shell.getChildren()[1];
		return new String[] { ((Label) group.getChildren()[0]).getText(), ((Label) group.getChildren()[1]).getText() };
	}

	/**
	 * Calls update directly on the UI thread without RMI. L1 is never ended, so L2 nests under it,
	 * and P1 nests under the still open L2.
	 */
	@Test
	void selectionFillsThePropertiesPanel() throws Exception {
		final ChangeListenerLoggerPlugInImpl logger = Activator.getDefault().clLogger;
		logger.update(new Start("A", "L1", true, true));
		logger.update(new Start("A", "L2", false, false));
		logger.update(new Persist("A", "P1"));
		final Node l1 = children(children(Logging.getContentProvider().getRoot()).get(0)).get(0);
		final Node l2 = children(l1).get(0);
		final Node p1 = children(l2).get(0);
		assertArrayEquals(new String[] { "DeferredChangeListener:\nHandled by:\nInvoked on Feature:\n   of Type:\n"
				+ "Through Mixin:\n   of Type:\nOwned by Entity:   \n   of Type:\nWith Diff:",
				"L1\nA\nfname\nftype\nmname\nmtype\nename\netype\ndiff" }, selectAndRead(l1));
		assertArrayEquals(new String[] { "InstantChangeListener:\nHandled by:\nInvoked on Feature:\n   of Type:\n"
				+ "Owned by Entity:   \n   of Type:\nWith Diff:", "L2\nA\nfname\nftype\nename\netype\ndiff" },
				selectAndRead(l2));
		assertArrayEquals(new String[] { "Persistent Event:\nHandled by:\nOn Mixin:\n   of Type:\nOwned by Entity:   \n   of Type:",
				"P1\nA\nmname\nmtype\nename\netype" }, selectAndRead(p1));
		// a handler node, then an empty selection
		for (final Object empty : new Object[] { l1.getParent(), null }) {
			// Selecting l1 first fills both labels, so the next check shows that a handler node or
			// an empty selection blanks them rather than leaving the old text.
			selectAndRead(l1);
			assertArrayEquals(new String[] { "", "" }, selectAndRead(empty));
		}
	}

	@Test
	void clearEmptiesTheTree() throws Exception {
		Activator.getDefault().clLogger.update(new Start("A", "L1", false, false));
		assertEquals(1, viewer().getTree().getItemCount());
		((ToolBar) shell.getChildren()[2]).getItem(0).notifyListeners(SWT.Selection, null);
		// The toolbar's first item is pressed through a synthetic Selection event. Both the model
		// root and the widget must then be empty.
		assertTrue(children(Logging.getContentProvider().getRoot()).isEmpty());
		assertEquals(0, viewer().getTree().getItemCount());
		// the end event of the listener that was running when Clear was pressed
		Activator.getDefault().clLogger.update(new End("A", "L1"));
		// The stray end event must not break later updates: the new start still creates handler B
		// as the root's first child.
		Activator.getDefault().clLogger.update(new Start("B", "L2", false, false));
		assertEquals("B", ((HandlerNode) children(Logging.getContentProvider().getRoot()).get(0)).getHandlerName());
	}

}

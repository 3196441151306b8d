/*
 * Builds the tree of logged calls and serves it to a JFace tree viewer. A stack tracks the open
 * path: root at the bottom, then a handler node, then nested listener nodes. Start and persist
 * events add a listener node under the top of the stack and push it. An end event pops that node,
 * and also pops the handler node when its name matches. Each insert refreshes the viewer
 * synchronously on the display thread, and clear resets both the tree and the stack.
 */
package de.quatevik.platform.services.asset;

import java.util.ArrayList;
import java.util.Stack;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

public class ChangeListenerLoggerTree implements ITreeContentProvider {

	private Stack<Node> eventStack;
	
	private Node root;

	private TreeViewer viewer;
	
	boolean delayedRefresh = false;
	
	public ChangeListenerLoggerTree() {
		eventStack = new Stack<Node>();
		root = new Node(null);
		eventStack.push(root);
	}
	
	public void insertEvent(final ChangeListenerLoggerEvent event) {
		// The event kind is read from the second interface its runtime class declares. Event
		// classes must therefore list their specific interface at index 1; a class declaring fewer
		// than two interfaces throws.
		if (event.getClass().getInterfaces()[1] == ChangeListenerLoggerEvent.ChangeListenerLoggerEndEvent.class) {
			// close the current listener node, and its handler node once the handler's listener has ended;
			// root stays when a Clear has already removed the listener node
			if (eventStack.peek() != root)
				eventStack.pop();
			if (eventStack.peek().getClass() == HandlerNode.class) {
				if (((HandlerNode) eventStack.peek()).handlerName.equals(event.getHandler()))
					eventStack.pop();
			}
		} else {
			// At root level a new handler node is opened first, so each top-level listener call
			// gets its own handler node.
			boolean isRoot = eventStack.peek().equals(root);
			if (isRoot) {
				final HandlerNode newHandlerNode = new HandlerNode(root, event);
				root.addChild(newHandlerNode);
				eventStack.push(newHandlerNode);
			}
			Node node = eventStack.peek();
			final ChangeListenerNode newNode = new ChangeListenerNode(node, event);
			node.addChild(newNode);
			// after a failed refresh the whole tree is refreshed
			if (delayedRefresh) {
				node = root;
				delayedRefresh = false;
			} else {
				// When a handler node was just added, root's children changed, so root is
				// refreshed rather than the new handler node.
				if (isRoot)
					node = root;
			}
			final Node refreshNode = node;
			// Pushed so that later events nest under this listener until its end event arrives.
			eventStack.push(newNode);
			try {
				// syncExec blocks the caller until the refresh has run on the display thread.
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						viewer.refresh(refreshNode);
					}
					
				});				
			} catch (final SWTException e) {
				// If the refresh fails, the flag makes the next insert refresh from root so the
				// missed node still appears.
				delayedRefresh = true;
			}
		}
	}
	
	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// Keeps the viewer that insertEvent and clear refresh.
		this.viewer = (TreeViewer) viewer;
	}

	@Override
	public Object[] getElements(final Object inputElement) {
		// Root itself is not shown; its handler nodes are the top-level elements.
		return root.children.toArray();
	}

	@Override
	public Object[] getChildren(final Object parentElement) {
		return ((Node) parentElement).children.toArray();
	}

	@Override
	public Object getParent(final Object element) {
		return ((Node) element).parent;
	}

	@Override
	public boolean hasChildren(final Object element) {
		return(((Node) element).hasChildren());
	}

	public Object getRoot() {
		return root;
	}
	
	/**
	 * Tree element with a parent link and an ordered list of children; root's parent is null.
	 */
	public class Node {
		
		private Node parent;

		private ArrayList<Node> children;
		
		public Node(final Node parent) {
			this.parent = parent;
			children = new ArrayList<Node>();
		}
		
		public Node getParent() {
			return parent;
		}
		
		public boolean hasChildren() {
			if (children.size() > 0)
				return true;
			else return false;
		}
		
		public void addChild(final Node child) {
			children.add(child);
		}
		
		public ArrayList<Node> getChildren() {
			return children;
		}
		
		public void removeAllChildren() {
			children.clear();
		}
		
	}
	
	public class HandlerNode extends Node {
		private String handlerName;
		
		public HandlerNode(final Node parent, final ChangeListenerLoggerEvent event) {
			super(parent);
			this.handlerName = event.getHandler();
		}
		
		public String getHandlerName() {
			return handlerName;
		}
		
	}
	
	public class ChangeListenerNode extends Node {
		
		private ChangeListenerLoggerEvent event;
				
		public ChangeListenerNode(final Node parent, final ChangeListenerLoggerEvent event) {
			super(parent);
			this.event = event;
		}
		
		public ChangeListenerLoggerEvent getEvent() {
			return event;
		}
		
	}
	
	/**
	 * Empties the stack and the tree, then pushes root again so that later events open new handler
	 * nodes.
	 */
	public void clear() {
		eventStack.removeAllElements();
		root.removeAllChildren();
		eventStack.push(root);
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				viewer.refresh(root);
			}
			
		});
	}
	
}

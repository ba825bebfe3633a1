/*
 * A Vaadin Tree over a caller-supplied HierarchicalContainer. It runs filter changes, item
 * additions and removals, parent and child-permission changes, root listing and expand/collapse
 * calls inside synchronized blocks on its public lock. Other code that touches the container must
 * synchronize on the same lock for this to have any effect. getChildren is the one override left
 * outside the lock.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.ui.Tree;

import java.util.ArrayList;
import java.util.Collection;

/** Synchronizes operations on our tree with other places that touch the container
 * while holding the public lock.
 * 
 * Some operations are not synchronized here because they don't touch the container
 * directly. It would be safe to do so, but it would be less efficient.
 * 
 * Even when synchronized here, the tree is still not thread-safe.
 */
public final class SynchronizedTree extends Tree {
	/**
	 * Created per tree; it guards only code that explicitly synchronizes on it.
	 */
	public final Object lock ;
	public final HierarchicalContainer container ;
	
	
	
    public SynchronizedTree(HierarchicalContainer container) {
    	// The tree gets no caption.
    	super(null, container) ;
    	this.lock = new Object() ;
    	this.container = container ;
	}
    
    
    
    /**
     * Removes every filter the container holds, including filters added without the lock.
     */
    public final void clearFilters() {
    	synchronized (this.lock) {
    		this.container.removeAllContainerFilters() ;
    	}
    }
    
    
    
    public final void addFilter(Container.Filter filter) {
    	synchronized (this.lock) {
    		this.container.addContainerFilter(filter) ;
    	}
    }
    
    
    
    public final void addStringFilter(Object propertyId, String value, boolean ignoreCase, boolean onlyMatchPrefix) {
    	synchronized (this.lock) {
    		this.container.addContainerFilter(propertyId, value, ignoreCase, onlyMatchPrefix) ;
    	}
    }
    
    
    
    /**
     * Both addItem overloads hold the lock because they insert into the shared container.
     */
    public final Object addItem() throws UnsupportedOperationException {
    	synchronized (this.lock) {
    		return super.addItem() ;
    	}
    }
    
    
    
    public final Item addItem(Object itemId) throws UnsupportedOperationException {
    	synchronized (this.lock) {
    		return super.addItem(itemId) ;
    	}
    }
    
    
    
    public final boolean removeAllItems() throws UnsupportedOperationException {
    	synchronized (this.lock) {
    		return super.removeAllItems() ;
    	}
    }
    
    
    
    public final boolean setParent(Object itemId, Object newParentId) {
    	synchronized (this.lock) {
    		return super.setParent(itemId, newParentId) ;
    	}
    }
    
    
    
    public final boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) {
    	synchronized (this.lock) {
    		return super.setChildrenAllowed(itemId, areChildrenAllowed) ;
    	}
    }
    
    
    
    /**
     * The lock covers only this call; iterating the returned collection afterwards happens outside
     * it.
     */
    public final Collection<?> rootItemIds() {
    	synchronized (this.lock) {
    		return super.rootItemIds() ;
    	}
    }
    
    
    
    public final boolean isExpanded(Object itemId) {
    	synchronized (this.lock) {
    		return super.isExpanded(itemId) ;
    	}
    }
    
    
    
    public final boolean expandItem(Object itemId) {
    	synchronized (this.lock) {
    		return super.expandItem(itemId) ;
    	}
    }
    
    
    
    /**
     * The whole recursive expansion runs under a single hold of the lock.
     */
    public final boolean expandItemsRecursively(Object startItemId) {
    	synchronized (this.lock) {
    		return super.expandItemsRecursively(startItemId) ;
    	}
    }
    
    
    
    public final boolean collapseItem(Object itemId) {
    	synchronized (this.lock) {
    		return super.collapseItem(itemId) ;
    	}
    }
    
    
    
    public final boolean collapseItemsRecursively(Object startItemId) {
    	synchronized (this.lock) {
    		return super.collapseItemsRecursively(startItemId) ;
    	}
    }
    
    
    
    /**
     * Returns a fresh empty list wherever the Tree yields null, so callers can iterate without a
     * null check.
     */
    public final @org.eclipse.jdt.annotation.NonNull Collection<?> getChildren(Object itemId) {
    	Collection<?> children = super.getChildren(itemId) ;
    	return (children != null)?children:new ArrayList<Object>() ;
    }
}

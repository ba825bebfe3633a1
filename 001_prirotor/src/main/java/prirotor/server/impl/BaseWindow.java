package prirotor.server.impl;

import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.NonNull;

/** Shows useful GUI components that belong to a particular Vaadin window.
 */
public class BaseWindow extends Window implements ModuleListener {
	/**
	 * Held in a field so the weak wrapper's referent stays reachable for as long as the window is.
	 */
	public final ModelListener modelListener = new ModelListener() { public final void modelChanged() {
		BaseWindow.this.refresh() ;
	}} ;
	
	
	
	public BaseWindow(@NonNull String title) {
		super(title) ;
	}
	
	
	
	public BaseWindow(@NonNull String title, @NonNull String name) {
		super(title) ;
		this.setName(name) ;
	}
	
	
	
	public final void addView(@NonNull ModelChangeNotifier notifier) {
		// The notifier keeps only a weak wrapper, so registering does not keep this window alive.
		notifier.addListener(new WeakModelListener(this.modelListener, notifier)) ;
	}
	
	
	
	public final void bindModel(@NonNull ModuleManager manager) {
		manager.listeners.add(new WeakListener(this, manager)) ;
	}
	
	
	
	/** Refreshes the GUI after a model change.
	 */
	public void refresh() {
		// Nothing by default.
	}
	
	
	
	public void onModuleAdded(@NonNull ModuleHolder h) {
		// Nothing by default.
	}
	
	
	
	public void onModuleStarted(@NonNull ModuleHolder h) {
		// Nothing by default.
	}
	
	
	
	public void onModuleStopped(@NonNull ModuleHolder h) {
		// Nothing by default.
	}
	
	
	
	public void onModuleRemoved(@NonNull ModuleHolder h) {
		// Nothing by default.
	}
	
	
	
	public final void showError(@NonNull String title, @NonNull Exception e) {
		// The title gets an HTML line break, so the message shows under it.
		this.showNotification(title + "<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE) ;
	}
}

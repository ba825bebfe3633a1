package prirotor.server.impl;

import com.vaadin.ui.VerticalLayout;

import org.eclipse.jdt.annotation.NonNull;

/** A window that displays the state of a model object.
 */
public abstract class ModelPanel<T extends NormalServerModule> extends BaseWindow {
	private final T model ;
	private final VerticalLayout layout ;
	
	
	
	public ModelPanel(@NonNull T model, @NonNull String name, @NonNull String title) {
		super(title) ;
		this.model = model ;
		this.layout = new VerticalLayout() ;
		this.layout.setSpacing(true) ;
		this.layout.setSizeFull() ;
		this.addComponent(this.layout) ;
		this.setName(name) ;
		// The content is built before the listener is registered, so a change between the two
		// steps is not seen until the next change.
		this.buildContent(this.model, this.layout) ;
		this.addView(model) ;
	}
	
	
	
	/** Populates the given layout with content.
	 * This method is called every time the model in question changes.
	 */
	public abstract void buildContent(@NonNull T model, @NonNull VerticalLayout layout) ;
	
	
	
	@Override
	public final void refresh() {
		// Rebuilds from scratch, so components added to the layout outside buildContent are lost
		// on refresh.
		this.layout.removeAllComponents() ;
		this.buildContent(this.model, this.layout) ;
	}
}

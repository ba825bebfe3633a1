/*
 * Offers one Enter shortcut labelled Submit for every target; every handled action, whichever it
 * is, calls onSubmit.
 */
package prirotor.server.impl;

import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;

public abstract class ShortcutActionHandler implements Action.Handler {
	/**
	 * Static, so all handlers share one action instance.
	 */
	private final static ShortcutAction submitShortcut = new ShortcutAction("Submit", ShortcutAction.KeyCode.ENTER, null) ;
	
	
	
	public void handleAction(Action action, Object sender, Object target) {
		this.onSubmit() ;
	}
	
	
	
	public abstract void onSubmit() ;
	
	
	
	public Action[] getActions(Object target, Object sender) {
		return new Action[]{submitShortcut} ;
	}
}

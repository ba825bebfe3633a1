/*
 * Adapts Vaadin's servlet to an ApplicationProvider given at construction, so the servlet never
 * instantiates application classes itself: each new application and the reported application class
 * both come from that one provider.
 */
package prirotor.server.impl;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.AbstractApplicationServlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/** A Vaadin servlet that obtains its applications from a provider.
 */
public final class ApplicationServlet extends AbstractApplicationServlet {
	private final ApplicationProvider provider ;
	
	
	
    public ApplicationServlet(ApplicationProvider provider) {
    	this.provider = provider ;
    }
    
    
    
    /**
     * Called by Vaadin for each new application instance; a ServletException from the provider
     * passes straight out of this method.
     */
    protected final Application getNewApplication(HttpServletRequest request) throws ServletException {
        return this.provider.createApplication() ;
    }
    
    
    
    protected final Class<? extends Application> getApplicationClass() {
        return this.provider.getApplicationType() ;
    }
    
    
    
    public static interface ApplicationProvider {
    	public Application createApplication() throws ServletException ;
    	public Class<? extends Application> getApplicationType() ;
    }
}

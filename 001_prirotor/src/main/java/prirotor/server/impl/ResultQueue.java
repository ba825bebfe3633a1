/*
 * A blocking first-in first-out queue of request handlers shared between threads, with every
 * method synchronized on the queue. put appends an item and wakes waiting threads, and take
 * removes the oldest item, waiting while the queue is empty. close discards the contents and wakes
 * waiters so that take returns null.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ResultQueue
{
	private ArrayList<MapRequestHandler> items = new ArrayList<MapRequestHandler> ();
  	
  	public final synchronized void put (@NonNull MapRequestHandler item)
  	{
   		items.add (item);
	  	notifyAll ();
  	}
	
  	@Nullable
  	public final synchronized MapRequestHandler take ()
  	{
  		// An interrupt is swallowed and the loop checks again, so take returns only with an item
  		// or after close.
  		while (items != null)
	  	{
  			if (!items.isEmpty ())
  			{
  				MapRequestHandler item = items.get (0);
				items.remove (0);
				return item;
  			}
  			else
  			{
  				try
  				{
  					wait ();
  				}
  				catch (InterruptedException ex)
  				{
  				}
  			}
	  	}
  		return null;
  	}

 	public final synchronized void close ()
  	{
 		// Items not yet taken are dropped; isClosed reports true from now on.
 		items = null;
  		notifyAll ();
  	}
 	
 	public final synchronized boolean isClosed ()
 	{
 		return (items == null);
 	}
  	
 	public final synchronized int size ()
 	{
 		return items.size ();
 	}
}

/*
 * Lazily provides an in-memory index of id and partition rows for one partition, cached in a file
 * at indexPath. ensureLoaded, synchronized on the instance, does nothing once index is set.
 * Otherwise it reads the file if it exists. If not, it counts rows with one prepared statement and
 * loads them with another into a two-column MemoryTable. It then sorts the table by column 0,
 * writes it to the file and keeps it. Any failure is rethrown as RaveException with index still
 * null, so a later call tries again.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

final public class SubPartitionLoader
{		
	/**
	 * Null until ensureLoaded succeeds.
	 */
	MemoryTable index;
	
	private static final String[] columns = { "id", "partition" };	
	
	@NonNull
	private final GeocoderDatabase table;
	
	@NonNull
	private final String indexPath;
	
	private static final Logger log = Logger.getLogger ("prirotor.server.geocodemodule.SubPartitionTable");

	@NonNull
	private final String partition;


	public SubPartitionLoader (@NonNull GeocoderDatabase table,
			                   @NonNull String indexPath, 
			                   @NonNull String partition)
	{
		this.table = table;
		this.indexPath = indexPath;
		this.partition = partition;
	}

	
	void ensureLoaded () throws RaveException
	{
		synchronized (this)
		{
			if (this.index == null)
				try
				{
					final String indexFile = this.indexPath;		
				
					File file = new File (indexFile);
					if (!file.exists ())
					{
						int count;
						try
						{
							PreparedStatement st = table.prepareStatement (4, "subparts", partition, null);
							try
							{
								try (ResultSet rs = st.executeQuery ())
								{
									// Only the first row is read; its first column is the row
									// count used to size the table.
									rs.next ();
									log.warn ("Index file " + indexFile + " not found. Creating new!");
									count = rs.getInt (1);
								}
							}
							finally
							{
								// The statement is released even when the query throws.
								table.releaseStatement (st);
							}
							
							MemoryTable memIndex = new MemoryTable (2, count, columns);
							
							// The row query uses an uncached statement, which is closed and
							// released in the finally block.
							st = table.prepareUncached (14, "subparts", partition, null);
							try
							{
								try (ResultSet rs = st.executeQuery ())
								{
									memIndex.load (rs, new NameDictionary ("8888"), 1);
								}
							}
							finally
							{
								table.closeAndRelease (st);
							}
							
							// Sorting before saving means the file holds the rows ordered by
							// column 0.
							memIndex.sortByColumn (0);
														
							file.getParentFile ().mkdirs ();
							memIndex.save (new FileOutputStream (indexFile));
							
							// index is set only after the file is written, so a failed write
							// leaves it null.
							this.index = memIndex;
							
							log.warn ("Index file " + indexFile + " created with " + count + " entries.");
						}
						catch (Exception ex)
						{
							throw new RaveException ("Could not load subpart table subparts, " + partition + " (" + ex + ")");
						}
					}
					else
					{
						log.debug ("Loading index file " + indexFile);
						try
						{
							this.index = new MemoryTable (indexFile);
						}
						catch (IOException ex)
						{
							throw new RaveException ("Could not load subpart index file " + indexFile + " (" + ex + ")");
						}
					}
				}
				catch (Exception ex)
				{
					// Inner RaveExceptions are caught here too, so their message is wrapped a
					// second time.
					throw new RaveException ("Failed to load/create index " + this.indexPath + "(" + ex + ")");
				}
		}
	}

}

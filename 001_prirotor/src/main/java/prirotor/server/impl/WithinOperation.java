/*
 * Pairs each geometry of the enclosed dataset with each enclosing feature that covers it,
 * producing a two-column table of their ids. Candidates come from the enclosing set's envelope
 * search. Each candidate is tested polygon by polygon, with a retry on repaired geometries when
 * JTS raises a topology error.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.TopologyException;

public final class WithinOperation extends Operation
{
	private DataSet enclosedSet;
	private DataSet enclosingSet;
	private static Logger logger = Logger.getLogger("com.mivalor.geoanalytics.operations.WithinOperation");

	public WithinOperation(OperationRequest request) throws StatusException
	{
		// Exactly two datasets are required, and the enclosed and enclosing parameters must each
		// name one of them.
		if(request.getDataSets().size() != 2) {
			throw new InvalidParameterException("The Within operation expect two dataset, got " + request.getDataSets().size() + ".");
		}
		String enclosedSetName = request.getRequiredParameter("enclosed", "within");
		String enclosingSetName = request.getRequiredParameter("enclosing", "within");
		this.enclosedSet = request.getDataSets().get(enclosedSetName);
		if(this.enclosedSet == null) {
			throw new InvalidParameterException("Missing datasource named " + enclosedSetName);
		}
		this.enclosingSet = request.getDataSets().get(enclosingSetName);
		if(this.enclosingSet == null)
			throw new InvalidParameterException("Missing datasource named " + enclosingSetName);
	}

	@Override
	public final OperationResult execute()
			throws StatusException
	{
		List<Object> enclosedMatches = new ArrayList();
		List<Object> enclosingMatches = new ArrayList();

		if((this.enclosedSet == null) || (this.enclosingSet == null)) {
			return createResult(enclosedMatches, enclosingMatches);
		}
		String[] enclosedIds = this.enclosedSet.getIndexValues();
		String[] containingIds = this.enclosingSet.getIndexValues();
		Geometry[] enclosedGeometries = this.enclosedSet.getGeometries();
		Geometry[] containingGeometries = this.enclosingSet.getGeometries();
		for(int i = 0; i < enclosedGeometries.length; ++i) {
			Geometry enclosed = enclosedGeometries[i];
			// The envelope search only narrows the candidates, each an Integer row index into the
			// enclosing set; the covers test below decides the match.
			for(Object candidate : this.enclosingSet.findIntersecting(enclosed.getEnvelopeInternal())) {
				int containerIndex = (Integer)candidate;
				// The cast requires each enclosing feature to be a MultiPolygon and throws
				// ClassCastException otherwise.
				MultiPolygon containing = (MultiPolygon)containingGeometries[containerIndex];
				for(int j = 0; j < containing.getNumGeometries(); ++j)
					try {
						// covers also counts geometries lying on the boundary, and break stops
						// after the first covering polygon, so a pair is recorded at most once per
						// candidate.
						if(containing.getGeometryN(j).covers(enclosed)) {
							enclosedMatches.add( enclosedIds[i]);
							enclosingMatches.add( containingIds[containerIndex]);
							break;
						}
					} catch(TopologyException te) {
						// Retry with repaired geometries
						logger.trace("Error when trying to calculate within, retrying.");
						// Both geometries are repaired only for this retry; the originals are
						// still used for later parts and candidates.
						Geometry part = ServerUtil.makeValid(containing.getGeometryN(j));
						if(part.covers(ServerUtil.makeValid(enclosed))) {
							enclosedMatches.add( enclosedIds[i]);
							enclosingMatches.add( containingIds[containerIndex]);
							break;
						}
					}
			}
		}
		return createResult(enclosedMatches, enclosingMatches);
	}

	private OperationResult createResult(List<Object> enclosedMatches, List<Object> enclosingMatches)
			throws DataSourceException
	{
		String left = this.enclosedSet.getIndexColumnName();
		String right = this.enclosingSet.getIndexColumnName();
		// Equal index column names would produce duplicate columns, so both are prefixed with
		// their dataset names, for example cities.id and regions.id.
		if(left.equals(right)) {
			left = this.enclosedSet.datasetName + "." + left;
			right = this.enclosingSet.datasetName + "." + right;
		}
		String[] columnNames = {left, right};
		DataSet.FieldType[] columnTypes = {DataSet.FieldType.STRING, DataSet.FieldType.STRING};
		// Rows are the matched pairs in order, keyed by the enclosed id, which repeats when one
		// geometry lies in several enclosing features.
		DataSet associationTable = new DataSet( "WithinAssociations", columnNames, columnTypes, columnNames[0], new Object[] { enclosedMatches, enclosingMatches });
		return new OperationResult(associationTable);
	}

	@Override
	public final OperationResult executeEmpty() throws StatusException
	{
		return createResult(new ArrayList(), new ArrayList());
	}
}

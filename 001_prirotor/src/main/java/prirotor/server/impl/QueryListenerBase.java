package prirotor.server.impl;

import prirotor.server.impl.QueryParser.ColumnContext;
import prirotor.server.impl.QueryParser.CreateDatasetContext;
import prirotor.server.impl.QueryParser.DatasetHeaderContext;
import prirotor.server.impl.QueryParser.DatasetTypeContext;
import prirotor.server.impl.QueryParser.InlineDataContext;
import prirotor.server.impl.QueryParser.OptionContext;
import prirotor.server.impl.QueryParser.OptionListContext;
import prirotor.server.impl.QueryParser.SelectContext;
import prirotor.server.impl.QueryParser.StatementContext;
import prirotor.server.impl.QueryParser.TableContext;

/**
 * Turns the walk over a parsed query (grammar Query.g4) into the steps of building a request:
 * selections and their columns, the operation header, options, dataset definitions and tables.
 */
public abstract class QueryListenerBase extends QueryBaseListener
{
	public abstract void enterSelect();

	public abstract void processColumn(ColumnContext ctx);

	public abstract void finishStatement(StatementContext ctx);

	public abstract void beginOptions();

	public abstract void processOption(OptionContext ctx);

	public abstract void processDatasetHeader(DatasetHeaderContext ctx);

	public abstract void setCsvType();

	public abstract void setGeofileType();

	public abstract void setLocationServiceType();

	public abstract void setDatabaseType();

	public abstract void processInlineData(InlineDataContext ctx);

	public abstract void createDataset(CreateDatasetContext ctx);

	public abstract void beginTable();

	public abstract void processTableName(TableContext ctx);

	/**
	 * The callbacks are final; subclasses implement the abstract steps instead.
	 */
	@Override
	public final void enterSelect(SelectContext ctx)
	{
		enterSelect();
	}

	/**
	 * Exit callbacks run after the node's children are walked, so each column, option, header and
	 * table is complete when it is handled.
	 */
	@Override
	public final void exitColumn(ColumnContext ctx)
	{
		processColumn(ctx);
	}

	@Override
	public final void exitStatement(StatementContext ctx)
	{
		// A statement finishes after all its columns and tables.
		finishStatement(ctx);
	}

	/**
	 * The options start on entering the list, so every option that exits after this goes to the
	 * fresh set.
	 */
	@Override
	public final void enterOptionList(OptionListContext ctx)
	{
		beginOptions();
	}

	@Override
	public final void exitOption(OptionContext ctx)
	{
		processOption(ctx);
	}

	@Override
	public final void exitDatasetHeader(DatasetHeaderContext ctx)
	{
		processDatasetHeader(ctx);
	}

	@Override
	public final void exitInlineData(InlineDataContext ctx)
	{
		processInlineData(ctx);
	}

	/**
	 * Each dataset definition starts with options of its own, also an inline one written without
	 * an option list.
	 */
	@Override
	public final void enterCreateDataset(CreateDatasetContext ctx)
	{
		beginOptions();
	}

	/**
	 * The type goes into the options once they are read, then the dataset is created.
	 */
	@Override
	public final void exitCreateDataset(CreateDatasetContext ctx)
	{
		final DatasetTypeContext type = ctx.datasetType();
		if (type != null) {
			// The type is chosen by the first token of the type clause; any other token leaves the
			// type unset.
			switch (type.getStart().getType()) {
			case QueryParser.K_CSV:
				setCsvType();
				break;
			case QueryParser.K_GEOFILE:
				setGeofileType();
				break;
			case QueryParser.K_LOCATIONSERVICE:
				setLocationServiceType();
				break;
			case QueryParser.K_DATABASE:
				setDatabaseType();
				break;
			default:
				break;
			}
		}
		// Called with or without a type clause, and after the header and inline data inside it
		// have exited.
		createDataset(ctx);
	}

	@Override
	public final void enterTable(TableContext ctx)
	{
		// beginTable runs on entry, so the table name processed on exit belongs to the new table.
		beginTable();
	}

	@Override
	public final void exitTable(TableContext ctx)
	{
		processTableName(ctx);
	}
}

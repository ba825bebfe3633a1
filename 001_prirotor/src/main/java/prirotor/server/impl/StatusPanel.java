/*
 * Shows tiling progress in a three-column grid. For each layout part it adds a ZoomStep row with a
 * bar and text, then one row per include rectangle, then a spacer row. A heading with the overall
 * total goes below the grid. In each IntVector, x is the count done and y the total.
 */
package prirotor.server.impl;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.VerticalLayout;

import java.util.Iterator;

public final class StatusPanel extends Panel {
	private final GridLayout grid = new GridLayout();

	public StatusPanel(final TileLayout computeLayout,
			final LocalTileCacher.IncludeRectangle[] rects) {
		super("Current Status");
		this.grid.setColumns(3);
		this.grid.setSpacing(true);
		int i = 0;
			// The counter i numbers the zoom steps from 0 in the order the parts iterate.
			for (final Iterator<TileLayout.LayoutPart> iterator = computeLayout.parts
					.iterator(); iterator.hasNext();) {
				final TileLayout.LayoutPart part = iterator
						.next();
				final IntVector partSize = part.sum();
				addCell(new Label("ZoomStep " + i + ":"));
				// For example, x=30 and y=120 give 0.25; y=0 yields NaN or infinity, since this is
				// float division.
				final float partProgress = partSize.x / (float) partSize.y;
				final ProgressIndicator partIndicator = new ProgressIndicator(
						Float.valueOf(partProgress));
				partIndicator.setWidth("300px");
				addCell(partIndicator);
				addCell(new Label(formatProgress(partSize)));
				// The sizes are matched by index with rects, so rects needs at least as many
				// entries as part.sizes or rects[i] throws ArrayIndexOutOfBoundsException.
				addRows(part.sizes, rects);
				addSpacerRow();
				i++;
			}
		addComponent(this.grid);
		final IntVector total = computeLayout.computeSize();
		addComponent(ServiceSelectWindow
				.createHeading2("Total: " + formatProgress(total)));
	}

	private void addSpacerRow() {
		// Three labels fill exactly one row of the three-column grid, keeping later cells aligned
		// by column.
		for (int j = 0; j < 3; j++) {
			final Label label = new Label(" ");
			label.setHeight("20px");
			this.grid.addComponent(label);
		}
	}

	private void addRows(final Iterable<IntVector> sizes,
			final LocalTileCacher.IncludeRectangle[] rects) {
		int i = 0;
		for (final IntVector size : sizes) {
			final VerticalLayout cell = new VerticalLayout();
			cell.addComponent(createLabel("<span style='font-size: small;'>Rectangle "
							+ i + ":</span>"));
			// The name is inserted unescaped into XHTML content, so markup in it is rendered.
			final String description = rects[i].name;
			cell.addComponent(createLabel("<span style='font-size: x-small; color: gray;'>"
							+ description + "</span>"));
			this.addCell(cell);
			final float progress = size.x / (float) size.y;
			final ProgressIndicator indicator = new ProgressIndicator(
					Float.valueOf(progress));
			indicator.setWidth("200px");
			this.addCell(indicator);
			this.addCell(new Label(formatProgress(size)));
			i++;
		}
	}

	private static Label createLabel(final String html) {
		return new Label(html, Label.CONTENT_XHTML);
	}

	private void addCell(final Component cmp) {
		this.grid.addComponent(cmp);
		this.grid.setComponentAlignment(cmp, Alignment.MIDDLE_LEFT);
	}

	private static String formatProgress(final IntVector size) {
		// When x is at least y the text is Completed, which also covers 0/0. Otherwise the ratio
		// is rounded: 1/3 shows 33%, while 199/200 rounds 99.5 up and shows 100% ( 199 / 200).
		final boolean completed = size.x >= size.y;
		final String percent = completed ? "Completed" : Math
				.round((float) size.x / size.y * 100.0f) + "%";
		return percent + " ( " + size.x + " / " + size.y + ")";
	}
}

/*
 * A pipeline stage that returns its upstream byte grid unchanged and also shows it in an AWT
 * window. evaluate pulls the grid from the vectorizer if one is configured, otherwise from the
 * next stage. It maps each byte through a 256-colour palette into an image and resets origin and
 * scale so the grid's extent fills the canvas. The canvas paints that image plus any polylines
 * using the shared origin and scale fields. Dragging pans, the +/- buttons zoom around the centre,
 * and moving the mouse shows world coordinates and the raster value under the cursor. evaluate,
 * painting and the mouse handlers all synchronize on the viewer instance.
 */
package prirotor.server.impl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import prirotor.misc.ConfigNode;

public final class ImageViewerFilter extends Stage
{

// VARIABLES

	Frame frame;
	BufferedImage image;
	Canvas canvas;
	TextField xField;
	TextField yField;
	private TextField valueField;
	private TextField infoField;
	private Checkbox enabledBox;
	
	/**
	 * Last cursor position in canvas pixels; mouseDragged subtracts it from the new position to
	 * get the pan distance, then overwrites it.
	 */
	int mouseX = 0;
	int mouseY = 0;
	
	WorldRect extent;
	private ByteGrid raster;
	private String infoText = "";
	private Vectorizer vectorizer = null;
	ArrayList<Polyline> polylines;

	/**
	 * World coordinate shown at the canvas's left edge (X) and bottom edge (Y); pixelToX and
	 * pixelToY add it after scaling.
	 */
	double originX;
	double originY;
	/**
	 * World units per canvas pixel, set by evaluate and halved or doubled by the zoom buttons.
	 */
	double scaleX;
	double scaleY;
	
	private final boolean ready;
	private boolean drawing = false;
	
	private boolean enabled = true;

	/**
	 * Indexed by the unsigned value of a raster byte (0..255), giving an opaque ARGB colour.
	 */
	int[] palette;
	
	protected boolean active = true;
	double zoom = 1.0;
	
	private final ViewerListener listener;

// CONSTRUCTORS

	public ImageViewerFilter(ConfigNode node, Map<String,Object> instances) throws ConfigException 
	{
		// The upstream stage is looked up in the shared instance map under the configured "input"
		// name, defaulting to "_prev_".
		super(node.getValue("name", "unnamed"), (Stage)instances.get(node.getValue("input", "_prev_")));
		ready = false;
		// Registers this viewer under its label so later configured stages can name it as their
		// input.
		instances.put(label, this);;
		enabled = node.getValue("enabled", enabled);
		
		// When a Vectorizer sub-node exists, evaluate reads from it instead of next, and forward
		// is routed to it.
		ConfigNode vNode = node.getSubNode("Vectorizer");
		if (vNode != null)
		{
			vectorizer = new Vectorizer(vNode, instances);
			vectorizer.attached = true;
		}
		
		// 256-entry palette: the first 32 entries are filled in reverse order, then four further colour grids follow
		palette = new int[256];
		// p counts entries written. This block writes 4×4×2 = 32 colours at 31-p, so it fills
		// indices 31 down to 0.
		int p = 0;
		for (int r = 0; r < 256; r+=64)
		{
			for (int g = 0; g < 256; g+=64)
			{
				for (int b = 64; b < 256; b+=128)
				{
					palette[31-p++] = (0xff<<24) | (r<<16) | (g<<8) | b;
				}
			}
		}
		// Another 32 colours at indices 32..63; blue takes 0 and 128 here instead of 64 and 192.
		for (int r = 0; r < 256; r+=64)
		{
			for (int g = 0; g < 256; g+=64)
			{
				for (int b = 0; b < 256; b+=128)
				{
					palette[p++] = (0xff<<24) | (r<<16) | (g<<8) | b;
				}
			}
		}
		// Each of the three remaining blocks writes 4×4×4 = 64 colours: indices 64..127, 128..191
		// and 192..255. p ends at 256, so every entry is set.
		for (int r = 48; r < 256; r+=64)
		{
			for (int g = 48; g < 256; g+=64)
			{
				for (int b = 48; b < 256; b+=64)
				{
					palette[p++] = (0xff<<24) | (r<<16) | (g<<8) | b;
				}
			}
		}
		for (int r = 16; r < 256; r+=64)
		{
			for (int g = 16; g < 256; g+=64)
			{
				for (int b = 16; b < 256; b+=64)
				{
					palette[p++] = (0xff<<24) | (r<<16) | (g<<8) | b;
				}
			}
		}
		for (int r = 32; r < 256; r+=64)
		{
			for (int g = 32; g < 256; g+=64)
			{
				for (int b = 32; b < 256; b+=64)
				{
					palette[p++] = (0xff<<24) | (r<<16) | (g<<8) | b;
				}
			}
		}
		
		frame = new Frame(label);
		final ImageViewerFilter viewer = this;
		final Object lock = this;
		canvas = new Canvas()
		{
			public final void paint(Graphics g)
			{
				try
				{
					// Holding the viewer's monitor keeps evaluate from swapping image, extent or
					// scale halfway through a paint.
					synchronized(lock)
					{
						super.paint(g);
						if (viewer.image != null)
						{
							// Extent corners go through the same world-to-pixel mapping as
							// pixelToX/pixelToY in reverse, rounding by +0.5; Y is subtracted from
							// the canvas height because world Y grows upward.
							int x1 = (int) ((viewer.extent.minX - viewer.originX) / viewer.scaleX + 0.5);
							int y1 = viewer.canvas.getHeight() - (int) ((viewer.extent.minY - viewer.originY) / viewer.scaleY + 0.5);
							int x2 = (int) ((viewer.extent.maxX() - viewer.originX) / viewer.scaleX + 0.5);
							int y2 = viewer.canvas.getHeight() - (int) ((viewer.extent.maxY() - viewer.originY) / viewer.scaleY + 0.5);
							g.drawImage(viewer.image, x1, y1, x2 - x1, y2 - y1, null);
							if (viewer.polylines != null)
							{
								drawPolylines(viewer.polylines, g);
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			private void drawPolylines(ArrayList<Polyline> polylines, Graphics g) 
			{
				// Each polyline is drawn as a translucent white 3px base, then as a dashed line in
				// its value colour, then as a sparser dash pattern (offset 17) in its info colour.
				Color gray = new Color(255, 255, 255, 40);
				BasicStroke thickStroke = new BasicStroke(3.0f);
				BasicStroke thinStroke = new BasicStroke(3.0f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL, 1.0f, new float[]{10,10},0);
				BasicStroke thinerStroke = new BasicStroke(3.0f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL, 1.0f, new float[]{4,16},17);
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				for (Polyline p : polylines)
				{
					double[][] xy = p.getCoordinates(true);
					double[] x = xy[0];
					double[] y = xy[1];
					int[] u = new int[x.length];
					int[] v = new int[x.length];
					for (int i = 0; i < x.length; i++)
					{
						u[i] = (int) ((x[i] - viewer.originX) / viewer.scaleX + 0.5);
						v[i] = viewer.canvas.getHeight() - (int) ((y[i] - viewer.originY) / viewer.scaleY + 0.5);
					}
					g.setColor(gray);
					((Graphics2D) g).setStroke(thickStroke);
					g.drawPolyline(u, v, v.length);
					// Integer.MIN_VALUE marks a missing index; in that case the matching coloured
					// pass is skipped.
					if (p.getValueIndex() != Integer.MIN_VALUE)
					{
						g.setColor(new Color(viewer.palette[p.getValueIndex()]));
						((Graphics2D) g).setStroke(thinStroke);
						g.drawPolyline(u, v, v.length);
						
					}
					if (p.getInfoIndex() != Integer.MIN_VALUE)
					{
						g.setColor(new Color(viewer.palette[p.getInfoIndex()]));
						((Graphics2D) g).setStroke(thinerStroke);
						g.drawPolyline(u, v, v.length);
					}
				}
			}
		};
		canvas.addMouseMotionListener(new MouseMotionListener()
		{
			
			@Override
			public void mouseMoved(MouseEvent e)
			{
				synchronized(lock)
				{
					viewer.mouseX = e.getX();
					viewer.mouseY = e.getY();
					double x = viewer.pixelToX(viewer.mouseX);
					double y = viewer.pixelToY(viewer.mouseY);
					viewer.xField.setText(viewer.formatCoordinate(x));
					viewer.yField.setText(viewer.formatCoordinate(y));
					if (viewer.image != null)
					{
						// The world position is turned into a raster column/row by its fraction
						// across the extent; for example, with a 500-pixel image over an extent of
						// width 1000, x = minX + 300 gives u = 150.
						int u = (int) (viewer.image.getWidth() * (x - viewer.extent.minX) / viewer.extent.width);
						int v = (int) (viewer.image.getHeight() * (y - viewer.extent.minY) / viewer.extent.height);
						if (u >= 0 && u < viewer.raster.width && v >= 0 && v < viewer.raster.height)
						{
							// Masking with 0xff makes the byte unsigned (0..255) before it indexes
							// the label strings.
							int value = 0xff & viewer.raster.get(u, v);
							viewer.valueField.setText("" + viewer.raster.defaults.strings[value] + " (" + value + ")");
						}
						else
						{
							viewer.valueField.setText("-");
						}
					}
					else
					{
						viewer.valueField.setText("-");
					}
					viewer.infoField.setText(infoText);
					viewer.xField.repaint();
					viewer.yField.repaint();
					viewer.valueField.repaint();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) 
			{
				synchronized(lock)
				{
					// Moving the cursor right by dx pixels moves the origin left by dx·scaleX so
					// the content follows the cursor. Y has the opposite sign because screen Y
					// grows downward. Snapping keeps the origin on a multiple of the scale.
					int dx = e.getX() - viewer.mouseX;
					int dy = e.getY() - viewer.mouseY;
					viewer.originX = snapToGrid(viewer.scaleX, viewer.originX - dx * viewer.scaleX);
					viewer.originY = snapToGrid(viewer.scaleY, viewer.originY + dy * viewer.scaleY);
					viewer.mouseX = e.getX();
					viewer.mouseY = e.getY();
					double x = viewer.pixelToX(viewer.mouseX);
					double y = viewer.pixelToY(viewer.mouseY);
					viewer.xField.setText(viewer.formatCoordinate(x));
					viewer.yField.setText(viewer.formatCoordinate(y));
					if (viewer.image != null)
					{
						int u = (int) (viewer.image.getWidth() * (x - viewer.extent.minX) / viewer.extent.width);
						int v = (int) (viewer.image.getHeight() * (y - viewer.extent.minY) / viewer.extent.height);
						if (u >= 0 && u < viewer.raster.width && v >= 0 && v < viewer.raster.height)
						{
							int value = 0xff & viewer.raster.get(u, v);
							viewer.valueField.setText("" + viewer.raster.defaults.strings[value] + " (" + value + ")");
						}
						else
						{
							viewer.valueField.setText("-");
						}
					}
					else
					{
						viewer.valueField.setText("-");
					}
					viewer.infoField.setText(infoText);
					viewer.xField.repaint();
					viewer.yField.repaint();
					viewer.valueField.repaint();
				}
				// The repaint is requested after the lock is released; paint then reacquires it.
				viewer.canvas.repaint();
			}
		});
		
		Panel controls = new Panel();
		enabledBox = new Checkbox("Enabled", enabled);
		controls.add(enabledBox);
		Button zoomIn = new Button("+");
		zoomIn.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The world point under the centre pixel is recorded before the scale changes and
				// restored afterwards. With scaleX 2, originX 0 and centre 400: x0 = 800, and
				// halving gives x1 = 400, so originX becomes 400 and pixel 400 again maps to 800.
				double x0 = pixelToX(frame.getWidth() / 2);
				double y0 = pixelToY(frame.getHeight() / 2);
				viewer.scaleX /= 2.0;
				viewer.scaleY /= 2.0;
				double x1 = pixelToX(frame.getWidth() / 2);
				double y1 = pixelToY(frame.getHeight() / 2);
				viewer.originX -= (x1 - x0);
				viewer.originY -= (y1 - y0);
				viewer.canvas.repaint();
			}
		});
		controls.add(zoomIn);
		Button zoomOut = new Button("-");
		zoomOut.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				double x0 = pixelToX(frame.getWidth() / 2);
				double y0 = pixelToY(frame.getHeight() / 2);
				// Doubling the scale shows twice the world area; the same origin correction as in
				// zoom-in keeps the centre fixed.
				viewer.scaleX *= 2.0;
				viewer.scaleY *= 2.0;
				double x1 = pixelToX(frame.getWidth() / 2);
				double y1 = pixelToY(frame.getHeight() / 2);
				viewer.originX -= (x1 - x0);
				viewer.originY -= (y1 - y0);
				viewer.canvas.repaint();
			}
		});
		controls.add(zoomOut);
		xField = new TextField("----",15);
		yField = new TextField("----",15);
		valueField = new TextField("----",50);
		infoField = new TextField("----", 25);
		controls.add(xField);
		controls.add(yField);
		controls.add(valueField);
		controls.add(infoField);
		frame.setLayout(new BorderLayout());
		frame.add("Center", canvas);
		frame.add("North", controls);
		
		frame.setVisible(true);
		listener = null;
	}

	static double snapToGrid(double gridSize, double value) 
	{
        // Rounds to the nearest multiple of gridSize; for example, gridSize 0.5 and value 1.3 give
        // round(2.6)·0.5 = 1.5.
        return Math.round(value / gridSize) * gridSize;
    }

	private String formatCoordinate(double d) 
	{
		// Rounds to five decimals, then cuts the text to 9 characters, which also drops
		// floating-point tails such as trailing ...0000001.
		String s = "" + snapToGrid(0.00001, d);
		if (s.length() > 9) { s = s.substring(0, 9); }
		return s;
	}

	double pixelToX(int x) 
	{
		return x * scaleX + originX;
	}

	double pixelToY(int y) 
	{
		// Pixel rows count down from the top, so the canvas height is subtracted first: y = height
		// maps to originY.
		return (canvas.getHeight() - y) * scaleY + originY;
	}

// METHODS

	@Override
	public final ByteGrid evaluate(WorldRect extent, int w, int h, String infoText) throws EvaluationException
	{
		// The upstream grid is computed before taking the lock, so a slow upstream evaluation does
		// not block painting or mouse handling.
		Stage source = getActiveFilter();
		ByteGrid grid = source.evaluate(extent, w, h, infoText);
		synchronized(this)
		{
			if (enabledBox.getState())
			{
				if (vectorizer != null)
				{
					// The vectorizer's polylines are copied into a new list for paint to iterate.
					polylines = new ArrayList<Polyline>(vectorizer.polylines);
				}
				this.extent = extent;
				this.raster = grid;
				this.infoText = infoText;
				originX = extent.minX;
				originY = extent.minY;
				// Pixel 0 maps to extent.minX, and each pixel spans extent.width / w; for example,
				// width 1000 over w = 500 gives 2 world units per pixel.
				scaleX = this.extent.width / w;
				scaleY = this.extent.height / h;
				long startTime = System.currentTimeMillis();
				int[] rgbData = mapRasterToPalette(grid, w, h);
				image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				image.setRGB(0, 0, w, h, rgbData, 0, w);
				// dw and dh are the frame's borders and control bar. Adding them sizes the frame
				// to fit the image, capped at 1000 pixels per side.
				int dw = frame.getWidth() - canvas.getWidth();
				int dh = frame.getHeight() - canvas.getHeight();
				frame.setSize(Math.min(1000,  w + dw), Math.min(1000, h + dh));
				canvas.setSize(w, h);
				canvas.repaint();
				System.out.println("Viewed by \"" + this.label + "\" in " + (System.currentTimeMillis() - startTime) + "ms");
			}
		}
    	// The grid is returned whether or not the Enabled box is checked, so the viewer never
    	// alters the pipeline's data.
    	return grid;
	}

	@Override
	public final void forward(String key)
	{
		// Forwarding follows the same source choice as getActiveFilter.
		if (vectorizer != null)
		{
			vectorizer.forward(key);
		}
		else
		{
			super.forward(key);
		}
	}
	
	private Stage getActiveFilter() 
	{
		if (vectorizer != null)
		{
			return vectorizer;
		}
		return next;
	}

	private int[] mapRasterToPalette(ByteGrid grid, int w, int h) 
	{
		// Rows are laid out with stride w, so the grid is expected to be no larger than w × h.
		int[] result = new int[w *h];
		for (int y = 0; y < grid.height; y++)
		{
			for (int x = 0; x < grid.width; x++)
			{
				result[y * w + x] = palette[0xff & grid.get(x, y)];
			}
		}
		return result;
	}
	
	public interface ViewerListener
	{
	}
	
}

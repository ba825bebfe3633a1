/*
 * Base class for map layers that draw and pick the objects of one class from a GeoDataset. The
 * constructor reads the dataset, coordinate system, cache size, info-attribute map and a chain of
 * filters from the configuration. Each configured filter wraps the one before it. Before drawing
 * or picking, prepare computes a horizon window and a detail level. fetchIterator then queries the
 * dataset inside the clipped bounds at that level, plugs the result in as the innermost source of
 * the shared filter chain, and may wrap it in a Connector. Subclasses render through drawIterator;
 * pick turns the matches into GeoMapObject values.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import prirotor.AttributeFilter;
import prirotor.Connector;
import prirotor.DataObject;
import prirotor.Filter;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.InRectangleFilter;
import prirotor.Picker;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.RefToFilter;
import prirotor.UniqueFilter;
import prirotor.map.Layer;
import prirotor.map.MapComponent;
import prirotor.map.MapObject;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.ObjectArray;

public abstract class AbstractGeoLayer extends Layer {   
	static private final Logger LOG = Logger.get("prirotor.map.PriroTorLayer");
	
    public String className;
    /**
     * When true, fetchIterator wraps the final iterator in a Connector; it is set from the
     * "connected" setting.
     */
    boolean connected = false;
    /** Dataset the layer reads its objects from */
    public GeoDataset dataset;
    /**
     * Outermost filter of the chain built in the constructor, or null when no filter is
     * configured. Inner filters are reached through getSource, and the innermost one gets the
     * dataset iterator as its source.
     */
    private Filter filter;

    /** Map, where attributekey -> attributename relations are stored */
    public final Hashtable info = new Hashtable();
        
    // overriden settings
    private int fixedMinLevel = 0;
    /**
     * Defaults of 0 and 999 leave the level computed by updateLevel unclamped unless the
     * configuration narrows them.
     */
    private int fixedMaxLevel = 999;
    /**
     * Multiplies the display resolution before it is mapped to a dataset level, so values above 1
     * select the level for a coarser resolution.
     */
    private double resolutionFactor = 1.0;
    
    /**
     * Passed to asynchronous dataset queries on two-step fetches; its component is filled in by
     * prepare once a MapComponent is known.
     */
    private RepaintJob asyncListener;

    private int lowestLevel = 999;
    private int lastLevel = 0;
    /**
     * -1 means no level has been computed yet; prepare and refresh reset it and then call
     * updateLevel.
     */
    int level = -1;
    /**
     * Centre and half extents of the horizon window, in dataset units. A halfWidth of 0 turns off
     * clipping to this window.
     */
    private int centerX;
    private int centerY;
    private int halfHeight;
    private int halfWidth;

    public AbstractGeoLayer(ConfigNode settingsNode, MapResources res) throws Exception
    {
        super(settingsNode);
        synchronous = false;
        asyncListener = new RepaintJob();
        asyncListener.component = null;

        // A non-empty database path is resolved against the configuration node, while an empty one
        // is passed through unchanged.
        String dbase = settingsNode.getValue("database", "");
        if (dbase.length() > 0) {
            dbase = settingsNode.absolutePath(dbase);
        }
        String key = settingsNode.getValue("key", "");
        String datasetName = settingsNode.getValue("dataset");
        dataset = res.datasets.getDataset(dbase, key, datasetName);

        if (dataset == null) {
            throw new DatasetUnavailableException("Dataset required by layer is not available!");
        }

        // Possibly read CRS from the database/dataset properties:
        DataObject coordSysObject;
        // The CRS is taken from the first element of the "cs" array as "name:code", and only when
        // the dataset has a non-nil coordinate system.
        if (!(coordSysObject = dataset.getCoordinateSystem()).isNil()) {
            DataObject cs = coordSysObject.getSubobject("cs");
        	if (cs.getArraySize() > 0) {
        	    cs = cs.getArrayValue(0);
        	    setCrs(cs.getString(cs.getClassObject().getAttributeId("name")) + ":" + cs.getString(cs.getClassObject().getAttributeId("code")));
            }
        }

        if (settingsNode.hasValue("cacheSize")) {
        	LOG.warning("Deprecated, specify cacheSize in Dataset tag instead of in " + settingsNode.getName());
        }
        
        // The dataset's current cache size is the default, so the size stays unchanged when the
        // layer gives no cacheSize.
        int proposedSize = settingsNode.getValue("cacheSize", dataset.getMaxCacheSize());
        dataset.setMaxCacheSize(proposedSize);
        
        className = settingsNode.getValue("className");
        if (getName().equals("")) setName(className);
                
        String infoAttribute;
        if ((infoAttribute = settingsNode.getValue("infoAttribute", "")).length() > 0) { // old way
            // In the old single-attribute form, the key is the attribute name followed by "." and
            // this layer's hash code, which keeps it distinct per layer instance.
            info.put(infoAttribute + "." + Integer.toString(hashCode()), infoAttribute);
        } else {
        	// new way, in XML relations between the keys and the attribute names
        	// are given like: <Info category="key" attribute="name" />
        	readInfoTags(settingsNode.getSubNodes("Info"));
        }

        readSettings(settingsNode);
        // Subnodes are handled in configuration order. Each filter wraps the current filter, so
        // the last one declared becomes the outermost and is the one applied on top of the others.
        ConfigNode[] fnodes = settingsNode.getSubNodes();
        for (int i = 0; i < fnodes.length; i++) {
            String p = fnodes[i].getName();
            if (p.equals("AttributeFilter")) {
                addAttributeFilter(fnodes[i]);
            } else if (p.equals("RefToFilter")) {
                String attribute = fnodes[i].getValue("attribute");
                filter = new RefToFilter(filter, attribute);
            } else if (p.equals("UniqueFilter")) {
                int minRefs = fnodes[i].getValue("minRefs", 1);
                int maxRefs = fnodes[i].getValue("maxRefs", 32767);
                filter = new UniqueFilter(filter, minRefs, maxRefs);
            } else if (p.equals("Picker")) {
                double x = fnodes[i].getValue("x", 0.0);
                double y = fnodes[i].getValue("y", 0.0);
                double radius = fnodes[i].getValue("radius", 0.0);
                // The pick point is given in world units and divided by the dataset factors. For
                // example, x=1500 with factor 0.5 becomes 3000. The radius is converted with the y
                // factor only.
                x /= dataset.getFactor(0);
                y /= dataset.getFactor(1);
                int intRadius = (int)(radius / dataset.getFactor(1));
                int[] point = new int[2];
                point[0] = (int)x;
                point[1] = (int)y;
                filter = new Picker(filter, point, intRadius);
            }
        }
        // The dataset factors are copied to the base class field for world-to-dataset scaling.
        sourceFactors_[0] = dataset.getFactor(0);
        sourceFactors_[1] = dataset.getFactor(1);
    }

    /**
     * The current field values serve as defaults, so a later call from setProperties only changes
     * the keys it contains. The "fix..." names win over the "fixed..." names when both are given.
     */
    private void readSettings(ConfigNode config) throws ConfigException {
        
        resolutionFactor = config.getValue("resolutionFactor", resolutionFactor);
        fixedMinLevel = config.getValue("fixMinLevel", config.getValue("fixedMinLevel", fixedMinLevel));
        fixedMaxLevel = config.getValue("fixMaxLevel", config.getValue("fixedMaxLevel", fixedMaxLevel));
        connected = config.getValue("connected", connected);
    }
    
    @Override
    public String getProperty(String key) {
        if ("resolutionFactor".equals(key)) {
            return "" + resolutionFactor;
        } else if ("fixedMinLevel".equals(key)) {
            return "" + fixedMinLevel;
        } else if ("fixedMaxLevel".equals(key)) {
            return "" + fixedMaxLevel;
        } else if ("connected".equals(key)) {
            return "" + connected;
        } else if ("dataset".equals(key)) {
            return dataset.getName();
        } else if ("className".equals(key)) {
            // The name is read back through the dataset's class object rather than returned
            // straight from the field.
            return dataset.classObjectByName(className).getName();
        }
        return super.getProperty(key);
    }

    @Override
    protected void setProperties(ConfigNode config) throws ConfigException {
        readSettings(config);
        super.setProperties(config);
    }
    
    /** Reads info attribute names and keys from the configuration node,
      * that should be <Info category="key" attribute="name" />
      */
    private final void readInfoTags(ConfigNode[] infoNodes) throws ConfigException {
    	String key, value;
    	
    	for (int i = 0; i < infoNodes.length; i++) {
    		ConfigNode node = infoNodes[i];
    		key = node.getValue("category");
    		value = node.getValue("attribute");
    		// Missing values are rejected rather than skipped, so a single incomplete Info tag
    		// makes the whole layer configuration fail.
    		if (key != null && value != null) {
    			info.put(key, value);
    		} else {
    			throw new ConfigException("Info-tag requires both category and attribute values.");
    		}
    	}
    }
        
    private void addAttributeFilter(ConfigNode node) throws RaveException, ConfigException {
        String attrName = node.getValue("attribute");
        String op = node.getValue("op");
        String value = node.getValue("value");
        int oper;
        // Operator codes passed to AttributeFilter.
        if (op.equalsIgnoreCase("EQ")) oper = AttributeFilter.EQ;
        else if (op.equalsIgnoreCase("NEQ")) oper = AttributeFilter.NEQ;
        else if (op.equalsIgnoreCase("GT")) oper = AttributeFilter.GT;
        else if (op.equalsIgnoreCase("GTE")) oper = AttributeFilter.GTE;
        else if (op.equalsIgnoreCase("LT")) oper = AttributeFilter.LT;
        else if (op.equalsIgnoreCase("LTE")) oper = AttributeFilter.LTE;
        else if (op.equalsIgnoreCase("MATCH")) oper = AttributeFilter.MATCH;
        else if (op.equalsIgnoreCase("IN")) oper = AttributeFilter.IN;
        else if (op.equalsIgnoreCase("NIN")) oper = AttributeFilter.NIN;
        else
            throw new ConfigException("Unknown operator in attribute filter, " + op);

        if (AttributeFilter.singleArgumentOperation(oper)) {
            filter = new AttributeFilter(filter, attrName, oper, value);
        } else {
            // Multi-value operators split the value on the separator, which defaults to a space.
            // For example, "a b c" becomes three values.
            String delimiter = node.getValue("separator", " ");
            StringTokenizer stk = new StringTokenizer(value, delimiter);
            String[] vals = new String[stk.countTokens()];
            for (int i = 0; i < vals.length; i++)
                vals[i] = stk.nextToken();
            filter = new AttributeFilter(filter, attrName, oper, vals);
        }
    }

    
    @Override
    public void draw(Graphics g) throws RaveException {
        GeoIterator it;
        // A null iterator, for example from a hidden or inactive layer, means nothing is drawn.
        if ((it = getIterator(true)) == null) return;
        drawIterator(g, it);
        // Detaching must follow drawing, because the filter chain is shared and the next fetch
        // reattaches a new source.
        resetFilterSource(); // Detach the iterator from the filter chain
    }
    
    public abstract void drawIterator(Graphics g, GeoIterator it) throws RaveException;

    /**
     * The keys come out in the Hashtable's enumeration order, which is not the insertion order.
     */
    public final String[] getInfoKeys() {
        Vector vec = new Vector();
        for (Enumeration e = info.keys(); e.hasMoreElements(); ) vec.addElement(e.nextElement());
        String[] keys = new String[vec.size()];
        vec.copyInto(keys);
        return keys;
    }

    /**
     * Returns the first non-null value of the named attribute across the objects. It returns null
     * when no object has the attribute or the array is empty.
     */
    public static String getAttributeValue(ObjectArray objects, String name) {
        String value = null;
        for (int i = 0; i < objects.size(); i++) {
            MapObject object = (MapObject)objects.get(i);
            if ((value = object.getAttribute(name)) != null) break;
        }
        return value;
    }
   
    GeoIterator getIterator(boolean twoStep) throws RaveException {
        // A hidden layer returns no iterator, so draw stops before reaching the dataset.
        if (!visible) return null;
        int[] bounds = new int[4]; 
        getTransformer().getDisplayRect(bounds);        
        return fetchIterator(bounds, true);
    }
    
    /** Gets an iterator for the given bounds, with the layer's filters applied. */
    private GeoIterator fetchIterator(int[] bounds, boolean twoStep) throws RaveException {
        // The transformer's bounds are fetched into the array before the horizon clipping is
        // applied.
        getTransformer().getBounds(bounds);
        if (halfWidth > 0) {
            bounds[0] = Math.max(bounds[0], centerX - halfWidth);
            bounds[1] = Math.max(bounds[1], centerY - halfHeight);
            bounds[2] = Math.min(bounds[2], centerX + halfWidth);
            bounds[3] = Math.min(bounds[3], centerY + halfHeight);
            // If the view rectangle lies outside the horizon window, the clipped range would be
            // inverted. It is collapsed to zero size instead. For example, with x from 0 to 100,
            // centre 200 and halfWidth 50, the result is min 150 and max 150.
            if(bounds[0] > bounds[2]) {
                bounds[2] = bounds[0];
            }
            if(bounds[1] > bounds[3]) {
                bounds[3] = bounds[1];
            }
        }
        int[] bmin = new int[] { bounds[0], bounds[1] };
        int[] bmax = new int[] { bounds[2], bounds[3] };
        GeoIterator it;
        if (synchronous) {
            it = dataset.getIterator(className, bmin, bmax, level);
        } else {
            // Only two-step fetches register the repaint listener for data that arrives later.
            it = dataset.getIteratorAsync(className, bmin, bmax, level, twoStep ? asyncListener : null);
        }
        if (it != null) {
            it.getLevel();
            // incomplete tells the base layer that the data at this level is not final yet, so
            // another paint is needed.
            if (twoStep) incomplete = (!it.isFinal(level));
        }
        // An inactive layer still returns an iterator for a non-two-step fetch when it is always
        // pickable, so picking keeps working.
        if (!isActive() && (twoStep || !isAlwaysPickable())) {
            return null;
        }
        if (it == null) {
            return null;
        }
        if (filter != null) {
            Filter last = filter;
            while (last.getSource() != null && last.getSource() instanceof Filter) {
            	last = (Filter)last.getSource();
            }
            // The new iterator becomes the source of the innermost filter, and the chain is then
            // reinitialized from its outermost filter.
            last.setSource(it);
            filter.reinitialize();
            it = filter;
        }
        if (connected)
            it = new Connector(it);
        return it;
    }
    
    /**
     * Always modifies background.
     */
    @Override
    public boolean isBackground() {
        return true;
    }
    
    private final GeoIterator pickIterator(int minx, int miny, int maxx, int maxy, boolean limit) throws RaveException {
        // Always-pickable layers skip the active and pickable checks.
        if (!isAlwaysPickable() && (!isActive() || !isPickable())) {
            return null;
        }
        if (getTransformer() == null) {
            // Picking before first paint
            return null;
        }
        try {
            // prepare refreshes the horizon window and the level, so picking uses the current view
            // even before the next draw.
            prepare(false, false, null);

            GeoIterator it;
            if ((it = fetchIterator(new int[] { minx, miny, maxx, maxy }, false)) == null) {
                return null;
            }
            // All four corners are converted, because the display-to-dataset transform may rotate
            // the rectangle. The dataset box is then the min and max over the four converted
            // corners.
            int[] pt1 = new int[] { minx, miny };
            toDataset(pt1, pt1);
            int[] pt2 = new int[] { maxx, maxy };
            toDataset(pt2, pt2);
            int[] pt3 = new int[] { minx, maxy };
            toDataset(pt3, pt3);
            int[] pt4 = new int[] { maxx, miny };
            toDataset(pt4, pt4);

            minx = Math.min(Math.min(pt1[0], pt2[0]), Math.min(pt3[0], pt4[0]));
            miny = Math.min(Math.min(pt1[1], pt2[1]), Math.min(pt3[1], pt4[1]));
            maxx = Math.max(Math.max(pt1[0], pt2[0]), Math.max(pt3[0], pt4[0]));
            maxy = Math.max(Math.max(pt1[1], pt2[1]), Math.max(pt3[1], pt4[1]));
            
            return new InRectangleFilter(it, minx, miny, maxx, maxy, limit);
        } catch (   RuntimeException error) {
            throw error;
        } catch (RaveException error) {
            throw error;
        } catch (Exception error) {
            throw new RaveException(
                "Unable to pick iterator. Cause: " + error.getMessage());
        }
    }
    
    @Override
    public final void pick(int minx, int miny, int maxx, int maxy, int limit, ObjectArray result) {
        // A limit of 1 is passed on to InRectangleFilter as its limit flag.
        boolean limitRec = (limit == 1);

        try {
            GeoIterator it;
            if ((it = pickIterator(minx, miny, maxx, maxy, limitRec)) == null) return;

            GeoObject object = it.createGeoObject();
            int items = 0;
            double xFactor = dataset.getFactor(0), yFactor = dataset.getFactor(1);
            while (it.next(object) && items < limit) {
                items++;
                result.add(new GeoMapObject(object, xFactor, yFactor));
                // A fresh GeoObject is needed for each match because the previous one is now held
                // by the GeoMapObject in the result.
                object = it.createGeoObject();
            }
        } catch (RaveException e) {
            // Failures are logged, not thrown, and anything already added stays in the result.
            LOG.error("Picking failed in PriroTorLayer", e);
        }
    }
    
    @Override
    public void prepare(boolean reload, boolean interactive, MapComponent comp) throws Exception {
        level = -1;
        // At a pitch other than 90, the horizon window is derived in dataset units. For example,
        // geoHeight 1000, factor 0.5 and horizon factor 2 give halfHeight 4000, and geoWidth 1500
        // then gives halfWidth 6000.
        if (getTransformer().getPitch() != 90) {
            centerX = (int)(getTransformer().getGeoCenterX() / dataset.getFactor(0));
            centerY = (int)(getTransformer().getGeoCenterY() / dataset.getFactor(1));
            halfHeight = (int)(getTransformer().getGeoHeight() / dataset.getFactor(1) * getHorizonFactor());
            halfWidth = (int)(halfHeight * getTransformer().getGeoWidth() / getTransformer().getGeoHeight());
        } else {
            // At a pitch of 90, halfWidth is set to 0, which turns off horizon clipping in
            // fetchIterator.
            halfWidth = 0;
        }
        super.prepare(reload, interactive, comp);
        // A null component keeps the listener's earlier component.
        if (comp != null) {
            asyncListener.component = comp;
        }
        updateLevel();
        if (!isActive()) incomplete = false;
    }
    
    /** Recomputes the level and whether more data is still pending. */
    @Override
    public final void refresh(boolean reload, boolean interactive) throws Exception {
        level = -1;
        if (getTransformer() == null) return;
        super.refresh(reload, interactive);
        updateLevel();
        if (isActive()) {
            // The asynchronous path is forced only for this probe, and the flag is restored right
            // after. The probe serves only to set incomplete.
            boolean wasSynchronous = synchronous;
            synchronous = false;
            GeoIterator m = getIterator(true);
            synchronous = wasSynchronous;
            incomplete = (m != null && !m.isFinal(level));
        } else {
            incomplete = false;
        }
    }
       
    private void updateLevel() {
        // The resolution is the geographic height per pixel, divided by the transformer's nominal
        // length factor.
        double res = getTransformer().getGeoHeight() / getTransformer().nominalLengthFactor()
                    / getTransformer().getHeight();

        level = dataset.level(res * resolutionFactor);
        // The level is clamped into the fixed range. For example, with min 2 and max 5, a dataset
        // level of 7 becomes 5.
        level = Math.min(fixedMaxLevel, Math.max(fixedMinLevel, level));
        // A negative level, or one above lowestLevel, marks the level as out of range.
        if (level > lowestLevel || level < 0) {
            levelInRange = false;
        }
    }
    
    public void resetFilterSource() {
        Filter last = filter;
        if (last != null) {
            while (last.getSource() != null && last.getSource() instanceof Filter) {
            	last = (Filter)last.getSource();
            }
            // Only a non-filter source is removed, so the filter links themselves stay intact.
            if (!(last.getSource() instanceof Filter)) last.setSource(null);
        }
    }
    
    private void toDataset(int[] in, int[] out) {
        getTransformer().display2dataset(in, out);
    }
    
    protected final void toDisplay(int[] in, int[] out) {
        getTransformer().dataset2display(in, out);
    }
    
    public final void toDisplayArray(PointArray points) {
        getTransformer().dataset2display(points);
    }
    
    @Override
    public final String getUnitCode() {
        DataObject coordSysObject;
        if (!(coordSysObject = dataset.getCoordinateSystem()).isNil()) {
            // The code of the first entry in the CRS "units" array is returned. The method returns
            // null when there is no coordinate system or no code.
            if ((coordSysObject = coordSysObject.getSubobject("units").getArrayValue(0).getSubobject("code")) != null) {
                return coordSysObject.getString();
            }
        }
        return null;
    }
}

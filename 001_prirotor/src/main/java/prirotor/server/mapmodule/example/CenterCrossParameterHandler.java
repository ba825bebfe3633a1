package prirotor.server.mapmodule.example;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import prirotor.RaveException;
import prirotor.map.CustomLayer;
import prirotor.map.GeoMap;
import prirotor.map.MapComponent;
import prirotor.server.mapmodule.ParameterHandler;

// This is a parameter handler that simply draws a cross at the center of the map.
// The color of the cross may be configured with the "color" property.
public final class CenterCrossParameterHandler implements ParameterHandler {
    
    // CustomLayer that draws a cross.
    static final class CrossLayer extends CustomLayer {
            
        private final Color color;
        private int centerX, centerY;

        public CrossLayer(Color color) {
            this.color = color;
        }
        
        @Override
        public final void prepare(boolean forResponding, boolean forMeasuring, MapComponent mapComp) throws Exception {
            super.prepare (forResponding, forMeasuring, mapComp);
            // Center is computed once per prepare from the view size, so draw always uses the size
            // of the current request; integer division puts odd widths on the left pixel, e.g.
            // width 101 gives centerX 50. The server renders without a map component, so the
            // size comes from the layer's transformer.
            centerX = getTransformer().getWidth() / 2;
            centerY = getTransformer().getHeight() / 2;
        }

        @Override
        public final void draw(Graphics graphics) {
            graphics.setColor(color);
            // Each arm spans 1 to 3 pixels from the center and skips the center pixel itself,
            // leaving a one pixel gap in the middle of the cross.
            graphics.drawLine(centerX - 3, centerY, centerX - 1, centerY);
            graphics.drawLine(centerX + 1, centerY, centerX + 3, centerY);
            graphics.drawLine(centerX, centerY - 3, centerX, centerY - 1);
            graphics.drawLine(centerX, centerY + 1, centerX, centerY + 3);
        }
    }
    
    @Override
    public final void initMap(GeoMap map, Properties config) {
        String colorString = config.getProperty("color");
        // Without a "color" property the cross is black; a value Color.decode cannot parse throws
        // NumberFormatException and the layer is never added.
        Color color = (colorString == null) ? Color.black : Color.decode(colorString);
        map.addLayer(new CrossLayer(color));
    }

    @Override
    public final void readParameters(HttpServletRequest request) throws IllegalArgumentException {
    }

    @Override
    public final void prepareMap(GeoMap map) throws RaveException {
    }

    @Override
    public final void unprepareMap(GeoMap map) {
    }
}

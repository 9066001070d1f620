package chart.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import chartdata.ChartData;
import chartconfig.ChartConfig;
import layers.AxisLayer;
import layers.FillLayer;
import layers.GridLayer;
import layers.LabelLayer;
import layers.LineLayer;
import layers.MarkerLayer;
import layers.OutlineLayer;
import layers.PointLayer;
import layers.ShadowLayer;
import layers.TickLayer;

/**
 * Renders all chart layers on a Canvas.
 *
 * <p>Manages instances of every layer (grid, axis,
 * label, line, point, fill, shadow, outline, tick, marker) and
 * delegates drawing to each layer with the current origin and scale.</p>
 *
 * <p>Use {@link #setOriginScale(int, int, int)} to configure layout
 * parameters before calling draw methods.</p>
 */
public class ChartLayerRenderer {

    // Layer instances
    private GridLayer gridLayer;
    private AxisLayer axisLayer;
    private LabelLayer labelLayer;
    private MarkerLayer markerLayer;
    private TickLayer tickLayer;
    private LineLayer lineLayer;
    private FillLayer fillLayer;
    private PointLayer pointLayer;
    private OutlineLayer outlineLayer;
    private ShadowLayer shadowLayer;

    // Layout parameters
    private int originX;
    /**
     * Both stay 0 until setOriginScale is called. Every draw method reads the current values, so
     * set them before drawing, or layers draw at origin 0 with scale 0.
     */
    private int originY;
    private int scale;

    /**
     * Creates a layer renderer with all layer implementations.
     *
     * @param chartConfig the chart config object controlling visual options
     */
    public ChartLayerRenderer(ChartConfig chartConfig) {
        // All ten layers share one Paint, so any change one layer makes to it, such as color,
        // style or width, carries into the layers drawn after it.
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);

        // Layers are only created here. The caller decides the draw order, and a layer drawn later
        // paints over the earlier ones on the canvas.
        gridLayer = new GridLayer(p, chartConfig);
        axisLayer = new AxisLayer(p, chartConfig);
        labelLayer = new LabelLayer(p, chartConfig);
        markerLayer = new MarkerLayer(p, chartConfig);
        tickLayer = new TickLayer(p, chartConfig);
        lineLayer = new LineLayer(p, chartConfig);
        fillLayer = new FillLayer(p, chartConfig);
        pointLayer = new PointLayer(p, chartConfig);
        outlineLayer = new OutlineLayer(p, chartConfig);
        shadowLayer = new ShadowLayer(p, chartConfig);
    }

    /**
     * Draws the grid layer onto the canvas; nothing is drawn while the
     * axis layer is absent.
     *
     * @param canvas the canvas to draw on
     * @param centerDivider flag passed through to the grid layer
     */
    public void draw(Canvas canvas, boolean centerDivider) {
        if (axisLayer != null) {
            gridLayer.draw(canvas, originX, centerDivider, originY, scale);
        }
    }

    /**
     * Draws the axis layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawAxis(Canvas canvas, ChartData view) {
        if (axisLayer != null) {
            axisLayer.draw(canvas, view, originX, originY, scale);
        }
    }

    /**
     * Draws the point layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawPoints(Canvas canvas, ChartData view) {
        if (pointLayer != null) {
            // The point, tick, fill and marker layers take only originY and scale. originX is
            // never passed to them.
            pointLayer.draw(canvas, view, originY, scale);
        }
    }

    /**
     * Draws the line layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawLines(Canvas canvas, ChartData view) {
        if (lineLayer != null) {
            lineLayer.draw(canvas, view, originX, originY, scale);
        }
    }

    /**
     * Draws the label layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawLabels(Canvas canvas, ChartData view) {
        if (labelLayer != null) {
            labelLayer.draw(canvas, view, originX, originY, scale);
        }
    }

    /**
     * Draws the shadow layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawShadow(Canvas canvas, ChartData view) {
        if (shadowLayer != null) {
            shadowLayer.draw(canvas, view, originX, originY, scale);
        }
    }

    /**
     * Draws the tick layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawTicks(Canvas canvas, ChartData view) {
        if (tickLayer != null) {
            tickLayer.draw(canvas, view, originY, scale);
        }
    }

    /**
     * Draws the outline layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawOutline(Canvas canvas, ChartData view) {
        if (outlineLayer != null) {
            outlineLayer.draw(canvas, view, originX, originY, scale);
        }
    }

    /**
     * Draws the fill layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawFill(Canvas canvas, ChartData view) {
        if (fillLayer != null) {
            fillLayer.draw(canvas, view, originY, scale);
        }
    }

    /**
     * Draws the marker layer onto the canvas.
     *
     * @param canvas the canvas to draw on
     * @param view the ChartData to render
     */
    public void drawMarkers(Canvas canvas, ChartData view) {
        if (markerLayer != null) {
            markerLayer.draw(canvas, view, originY, scale);
        }
    }

    /**
     * Sets the origin position and scale for all layer rendering.
     *
     * @param x the X origin offset
     * @param y the Y origin offset
     * @param scale the scale factor
     */
    public void setOriginScale(int x, int y, int scale) {
        // The values are only stored and nothing is redrawn. Each draw call reads them at call
        // time, so changing them partway through a frame splits the layers between the old and new
        // origin.
        this.originX = x;
        this.originY = y;
        this.scale = scale;
    }
}

package com.dalvenia.money.utils.ui;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.SeriesRenderer;

/**
 * Format the pie when the title is a multi lines string.
 */
public class MultiLineSegmentFormatter extends SegmentFormatter {

    /**
     * Both methods name MultiLinePieRenderer, so androidplot draws segments using this formatter
     * with the multi-line renderer.
     */
    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
        return MultiLinePieRenderer.class;
    }

    @Override
    public SeriesRenderer getRendererInstance(PieChart plot) {
        return new MultiLinePieRenderer(plot);
    }
}

/*
 * Pairs a brush style with an Android graphics Path, so each drawn stroke keeps the style it was
 * drawn with.
 */
package com.altarix.models.ImageAnnotation;

import android.graphics.Path;

public class Line {

    private BrushStyle brushStyle;
    /**
     * Stored as the reference passed in, so later changes to that Path show up here.
     */
    private Path path;

    public Line(BrushStyle brushStyle, Path path) {
        this.brushStyle = brushStyle;
        this.path = path;
    }

    public BrushStyle getBrushStyle() {
        return brushStyle;
    }

    public void setBrushStyle(BrushStyle brushStyle) {
        this.brushStyle = brushStyle;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}

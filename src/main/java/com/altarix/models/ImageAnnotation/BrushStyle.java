package com.altarix.models.ImageAnnotation;

/**
 * The colour and stroke width a Line is drawn with.
 */
public class BrushStyle {

    private final int color;
    private final int size;

    public BrushStyle(int color, int size) {
        this.color = color;
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }
}

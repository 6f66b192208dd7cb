/*
 * Callback that receives a newly selected brush size as a float.
 */
package com.altarix.ImageAnnotate;

public interface OnNewBrushSizeSelectedListener {
    public void OnNewBrushSizeSelected(float newSize);
}

/*
 * Pairs an image path that is fixed at construction with a selection flag that setSelected can
 * change later.
 */
package com.ralmerex;

public class ImageItem {
    private String path;
    private boolean selected;

    public ImageItem(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

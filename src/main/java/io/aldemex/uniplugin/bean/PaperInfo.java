/*
 * Holds label paper settings, each starting at its default: gap paper, 50 by 30, orientation 0,
 * density 3 and duration 3000.
 */
package io.aldemex.uniplugin.bean;

public class PaperInfo {
    public PaperInfo() {
    }

    /**
     * A zero argument falls back to the matching default. The defaults are already set here
     * because field initializers run before this body. For example, (9, 0, 40, 0, 0, 0) gives gap
     * paper with width 50 and height 40.
     */
    public PaperInfo(int paperType, int paperWidth, int paperHeight, int orientation, int density,
                     int duration) {
        this.width = paperWidth == 0 ? defaultWidth : paperWidth;
        this.height = paperHeight == 0 ? defaultHeight : paperHeight;
        this.orientation = orientation == 0 ? defaultOrientation : orientation;
        this.printDensity = density == 0 ? defaultDensity : density;
        this.type = PaperType.getTypeByCode(paperType);
        this.duration = duration == 0 ? defaultDuration : duration;
    }

    public int defaultWidth = 50;
    public int defaultHeight = 30;
    public int defaultOrientation = 0;
    public int defaultDensity = 3;
    public int defaultDuration = 3000;
    public PaperType type = PaperType.TYPE_GAP;
    public int width = defaultWidth;
    public int height = defaultHeight;
    public int orientation = defaultOrientation;
    public int printDensity = defaultDensity;
    public int duration = defaultDuration;
}

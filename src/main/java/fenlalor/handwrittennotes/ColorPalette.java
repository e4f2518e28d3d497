/*
 * Holds one palette colour as separate red, green and blue values; getColor packs them with
 * Color.rgb into a colour int with full alpha.
 */
package fenlalor.handwrittennotes;

import android.graphics.Color;

/**
 * One palette cell: an opaque RGB colour.
 */
public class ColorPalette {

    int red, green, blue;

    public ColorPalette(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getColor() {
        return Color.rgb(red, green, blue);
    }
}

// Stands in for the ZBar Java binding (net.sourceforge.zbar), which hands on to zxing core here.
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}

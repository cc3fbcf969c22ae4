// Stands in for the ZBar Java binding (net.sourceforge.zbar), which hands on to zxing core here.
package net.sourceforge.zbar;

/** A decoded code. */
public class Symbol {
    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}

// Stands in for the ZBar Java binding (net.sourceforge.zbar), which hands on to zxing core here.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

/** Decodes the codes in an image with zxing's MultiFormatReader. */
public class ImageScanner {
    private final MultiFormatReader mReader = new MultiFormatReader();
    private SymbolSet mResults = new SymbolSet(new ArrayList<Symbol>());

    /** ZBar's scan densities have no counterpart in zxing, which reads the whole frame. */
    public void setConfig(int symbol, int config, int value) {
    }

    /** Returns the number of codes found. */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<>();
        try {
            // Finds at most one code per frame, unlike ZBar, which returns every code it finds.
            symbols.add(new Symbol(mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    image.mData, image.mWidth, image.mHeight, 0, 0, image.mWidth, image.mHeight, false)))).getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        mResults = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }
}

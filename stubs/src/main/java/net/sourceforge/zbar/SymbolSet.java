// Stands in for the ZBar Java binding (net.sourceforge.zbar), which hands on to zxing core here.
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/** The codes decoded from one image. */
public class SymbolSet extends AbstractCollection<Symbol> {
    private final List<Symbol> mSymbols;

    SymbolSet(List<Symbol> symbols) {
        mSymbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return mSymbols.iterator();
    }

    @Override
    public int size() {
        return mSymbols.size();
    }
}

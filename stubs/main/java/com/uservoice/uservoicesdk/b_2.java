// Stands in for the feedback SDK (com.uservoice.uservoicesdk), which no registry serves: only the
// members this app uses.
package com.uservoice.uservoicesdk;

/**
 * Colours the feedback screens take from the app.
 */
public abstract class b_2 {
    public abstract int bd();

    public abstract int be();

    public abstract int getPrimaryColor();
}

/*
 * Records the tapped row in the activity's selectedIndex and passes it to OptionAdapter so the
 * radio buttons redraw. Rows for which the adapter's isEnabled returns false do not reach this
 * listener.
 */
package com.teltario.maxxaudio.audiowizard;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final BaseActivity owner;

    ItemClickListener(BaseActivity owner) {
        this.owner = owner;
    }

    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long rowId) {
        this.owner.selectedIndex = index;
        ((OptionAdapter) this.owner.adapter).setSelectedIndex(index);
    }
}

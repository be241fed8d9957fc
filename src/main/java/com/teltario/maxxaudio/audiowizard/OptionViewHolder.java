/*
 * Holds the icon, title and radio views of one inflated row, stored as the row's tag so
 * OptionAdapter.getView can reuse them without looking them up again.
 */
package com.teltario.maxxaudio.audiowizard;

import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

final class OptionViewHolder {
    final OptionAdapter owner;
    ImageView icon;
    TextView title;
    RadioButton radioButton;

    public OptionViewHolder(OptionAdapter owner, ImageView icon, TextView title, RadioButton radio) {
        this.owner = owner;
        this.icon = icon;
        this.title = title;
        this.radioButton = radio;
    }
}

/*
 * Renders OptionItems as rows with an icon, a title and a radio button, where only the row at
 * selectedIndex is checked. setSelectedIndex triggers a redraw. Recycled rows keep their views in
 * an OptionViewHolder tag. Disabled items hide the radio, get a dark background and report not
 * enabled, so the list ignores taps on them.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public final class OptionAdapter extends ArrayAdapter<OptionItem> {
    private int itemLayout;
    private LayoutInflater inflater;
    private OptionItem[] items;
    private int selectedIndex = 0;

    public OptionAdapter(Context context, int textViewResourceId, OptionItem[] objects) {
        // The textViewResourceId argument is ignored; the option_item layout is always used.
        super(context, R.layout.option_item, objects);
        inflater = LayoutInflater.from(context);
        itemLayout = R.layout.option_item;
        this.items = objects;
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        OptionViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent; the holder set as the tag lets recycled views skip the
            // findViewById lookups.
            convertView = inflater.inflate(itemLayout, null);
            holder = new OptionViewHolder(this, (ImageView) convertView.findViewById(R.id.icon),
                    (TextView) convertView.findViewById(R.id.title),
                    (RadioButton) convertView.findViewById(R.id.radio));
            convertView.setTag(holder);
        } else {
            holder = (OptionViewHolder) convertView.getTag();
        }

        OptionItem item = getItem(position);
        if (item != null) {
            if (item.disabled) {
                holder.radioButton.setVisibility(View.INVISIBLE);
                convertView.setBackgroundResource(android.R.color.background_dark);
            } else {
                holder.radioButton.setVisibility(View.VISIBLE);
                // Opaque ARGB colour for enabled rows; it must be reset here because recycled
                // views may carry the disabled background.
                convertView.setBackgroundColor(0xff15191f);
            }
            holder.icon.setBackgroundResource(item.getIconRes());
            holder.title.setText(getItem(position).getTitle());
            // A non-clickable radio leaves the tap to the list row, so ItemClickListener decides
            // the selection.
            holder.radioButton.setClickable(false);
            holder.radioButton.setChecked(this.selectedIndex == position);
        }
        return convertView;
    }

    @Override
    public final boolean isEnabled(int position) {
        // Throws if an item is null, unlike getView, which skips null items.
        return !getItem(position).disabled;
    }
}

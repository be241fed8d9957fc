package com.teltario.maxxaudio.audiowizard;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * item click listener for setting the selected item on the tuning dialog
 */
final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
  final HeadPhoneReceiver receiver;
  final ListAdapter adapter;

  DeviceItemClickListener(HeadPhoneReceiver receiver, ListAdapter adapter) {
    this.receiver = receiver;
    this.adapter = adapter;
  }

  /**
   * keeps track of the device selected by the user
   */
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Keeps the position on the receiver, where the positive-button listener reads it. The adapter
    // must be an OptionAdapter, or this cast throws ClassCastException.
    receiver.selectedIndex = position;
    ((OptionAdapter) adapter).setSelectedIndex(position);
  }
}

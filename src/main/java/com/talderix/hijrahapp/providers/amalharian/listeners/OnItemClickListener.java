/*
 * Receives a tap on a row's text with that row's model and current position.
 */
package com.talderix.hijrahapp.providers.amalharian.listeners;

import com.talderix.hijrahapp.providers.amalharian.interfaces.BatModel;

public interface OnItemClickListener {

    void onClick(BatModel model, int position);
}

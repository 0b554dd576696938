package com.talderix.hijrahapp.providers.amalharian.listeners;

/**
 * Receives the list edits made in the Bat list: a new item, a swiped-away item, a moved item.
 */
public interface BatListener {

    void add(String text);

    void delete(int index);

    void move(int from, int to);
}

/*
 * Per-menu guide state; -1 means no hero, or the skill list.
 */
package ru.calrarel.legacy.client;

final class View {
    final boolean sync;
    int hero;
    int skill;

    View(boolean sync) {
        this.sync = sync;
        this.hero = -1;
        this.skill = -1;
    }
}

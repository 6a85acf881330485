/*
 * Holds one guide entry: its title, description, and meta text shown below it.
 */
package ru.calrarel.legacy.client;

final class Skill {
    final String name;
    final String info;
    final String meta;

    Skill(String name, String info, String meta) {
        this.name = name;
        this.info = info;
        this.meta = meta;
    }
}

package org.example.hud;

/** The map a host offers its session: its title, the layout it was built from and the seed its world is made from. */
final class MapData {
    String title;
    String layoutHash;
    long seed;
}

// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit;

/** A place; the stand-in has no world, so every player stands at 0, 64, 0. */
public class Location {
    private final double x, y, z;

    /**
     * Unlike Bukkit's Location, it holds no world.
     */
    public Location(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    @Override public String toString() { return "Location{" + x + ", " + y + ", " + z + "}"; }
}

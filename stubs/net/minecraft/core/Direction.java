// Stand-in for Minecraft 1.21.1's Direction, in 3D data order.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public int get3DDataValue() {
        return ordinal();
    }
}

// Stand-in for Minecraft 1.21.1's Direction, in 3D data order.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    private static final Direction[] BY_3D_DATA = values();

    public int get3DDataValue() {
        return ordinal();
    }

    public static Direction from3DDataValue(int index) {
        return BY_3D_DATA[Math.abs(index % BY_3D_DATA.length)];
    }
}

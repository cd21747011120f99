// Stand-in for Minecraft 1.21.1's Item: its translation key.
package net.minecraft.world.item;

public class Item {

    private final String mDescriptionId;

    public Item(String descriptionId) {
        mDescriptionId = descriptionId;
    }

    public String getDescriptionId() {
        return mDescriptionId;
    }
}

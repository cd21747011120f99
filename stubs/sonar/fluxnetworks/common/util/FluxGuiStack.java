// Stand-in for Flux Networks 8.0.0's FluxGuiStack: the stacks that GUIs display.
package sonar.fluxnetworks.common.util;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FluxGuiStack {

    public static final ItemStack ULTIMATE_STORAGE = new ItemStack(new Item("block.fluxnetworks.ultimate_flux_storage"));

    private FluxGuiStack() {
    }
}

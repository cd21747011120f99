// Stand-in for Flux Networks 8.0.0's data components.
package sonar.fluxnetworks.api;

import java.util.Optional;

import net.minecraft.core.component.DataComponentType;

import sonar.fluxnetworks.common.data.SymbolEnergyComponent;

public final class FluxDataComponents {

    public static final DataComponentType<Optional<Integer>> FLUX_COLOR = new DataComponentType<>();
    public static final DataComponentType<Long> STORED_ENERGY = new DataComponentType<>();
    public static final DataComponentType<SymbolEnergyComponent> SYMBOL_ENERGY = new DataComponentType<>();

    private FluxDataComponents() {
    }
}

package sonar.fluxnetworks.common.data;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;

/**
 * Item component carrying the exact state of a container.
 */
public record SymbolEnergyComponent(ContainerState containerState) {

    public static SymbolEnergyComponent of(BigNumber container) {
        return new SymbolEnergyComponent(ContainerState.of(container));
    }
}

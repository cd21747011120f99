// Stand-in for Flux Networks 8.0.0's device types.
package sonar.fluxnetworks.api.device;

public enum FluxDeviceType {
    PLUG, POINT, STORAGE
}

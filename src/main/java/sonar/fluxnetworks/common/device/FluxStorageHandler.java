package sonar.fluxnetworks.common.device;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.api.device.FluxDeviceType;

public class FluxStorageHandler {

    /**
     * Handler of the Ultimate Flux Storage.
     */
    public static class Ultimate extends UltimateFluxConnectorHandler {

        private boolean externalizedPersistence;

        public Ultimate() {
            super(0);
            setDeviceType(FluxDeviceType.STORAGE);
        }

        /**
         * When on, the save of type 1 leaves the large state out: it lives in the SavedData.
         */
        public void setExternalizedPersistence(boolean externalized) {
            this.externalizedPersistence = externalized;
        }

        @Override
        public void writeCustomTag(@Nonnull CompoundTag tag, byte type) {
            super.writeCustomTag(tag, type);
            if (type == 1 && externalizedPersistence) {
                tag.remove(UltimateFluxStorageHandler.PERSISTENT_STATE_KEY);
            }
        }
    }
}

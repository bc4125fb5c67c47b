/*
 * Three flash settings, each returning its own lowercase label from getLabel.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

public enum FlashMode {
    OFF {
        @Override
        public String getLabel() {
            return "off";
        }
    },
    AUTO {
        @Override
        public String getLabel() {
            return "auto";
        }
    },
    TORCH {
        @Override
        public String getLabel() {
            return "torch";
        }
    };

    /**
     * Abstract, so every constant must supply its own label.
     */
    public abstract String getLabel();
}

/*
 * Immutable holder for three chooser options. Builder starts from an empty new-directory name and
 * both flags false; each setter returns the builder for chaining, and build copies the current
 * values into a new config through the private constructor.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory;

/**
 * Options of DirectoryChooserFragment, built with builder().
 */
public final class DirectoryChooserConfig implements java.io.Serializable {

    private final String newDirectoryName;
    private final boolean allowReadOnlyDirectory;
    private final boolean allowNewDirectoryNameModification;

    /**
     * Private, so a config can only come from a Builder.
     */
    private DirectoryChooserConfig(Builder builder) {
        this.newDirectoryName = builder.newDirectoryName;
        this.allowReadOnlyDirectory = builder.allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = builder.allowNewDirectoryNameModification;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String newDirectoryName() {
        return newDirectoryName;
    }

    public boolean allowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    public boolean allowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }

    public static final class Builder {
        private String newDirectoryName = "";
        private boolean allowReadOnlyDirectory = false;
        private boolean allowNewDirectoryNameModification = false;

        public Builder newDirectoryName(String name) {
            // The name is stored as given; null is not checked.
            this.newDirectoryName = name;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            this.allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            this.allowNewDirectoryNameModification = allow;
            return this;
        }

        /**
         * Values are copied at build time, so later builder changes do not alter configs already
         * built.
         */
        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }
    }
}

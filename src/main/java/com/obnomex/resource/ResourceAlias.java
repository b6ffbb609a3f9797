package com.obnomex.resource;

/**
 * The build flavor of this app, read as AppConfig.flavor.
 */
public final class ResourceAlias {
    /** Flavor of this build: 0 is a plain release build (neither Flavors.DEBUG nor Flavors.SILENT). */
    public static final int resourceAlias = 0;

    private ResourceAlias() {
    }
}

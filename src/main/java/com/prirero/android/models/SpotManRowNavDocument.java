package com.prirero.android.models;

/**
 * One row of the "el" list of a SpotMan/EnumNav nav document; read through
 * SpotManRowNavDocDeserializer, so a malformed row becomes null.
 */
public class SpotManRowNavDocument extends NavDocument {
    /**
     * Kept fixed so serialized rows stay readable across builds.
     */
    private static final long serialVersionUID = -2459387714402617712L;
}

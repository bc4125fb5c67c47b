/*
 * Immutable record of an ad entry's id, integer type and label, set once in the constructor and
 * read through getters.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a;

public class AdEntry
{
    private final String id;

    public int getType() {
        return type;
    }

    private final int type;

    private final String label;

    public AdEntry( String id, int type, String label ) {
        this.id = id;
        this.type = type;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }
}

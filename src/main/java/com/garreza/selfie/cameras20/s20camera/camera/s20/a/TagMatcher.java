/*
 * Checks by exact, case-sensitive string equality whether a candidate equals the tag fixed at
 * construction.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.a;

public class TagMatcher
{
    private final String tag;

    public TagMatcher(String tag) {
        this.tag = tag;
    }

    public boolean matches( String adTag ) {
        return tag.equals( adTag );
    }
}

/*
 * An empty load(String, String) gives callers a type and method to compile against.
 */
package com.ca.android.integrations.crosswalk;

/** The sample's stand-in for the SDK's stub of org.xwalk.core.internal.XWalkViewInternal. */
public class IStub_XWalkViewInternal {
    public void load(String url, String content) {
    }
}

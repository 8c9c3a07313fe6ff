/*
 * onPageStarted hands the URL, with null content, to the stub view's load method.
 */
package com.ca.android.app;

import com.ca.android.integrations.crosswalk.IStub_XWalkViewInternal;

/** Written against a crosswalk stub; the plugin moves its calls and descriptors onto the real type. */
public class CaMDOXWalkClient {
    public void onPageStarted(IStub_XWalkViewInternal view, String url) {
        view.load(url, null);
    }
}

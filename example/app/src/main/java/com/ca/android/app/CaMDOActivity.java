package com.ca.android.app;

/** The sample's stand-in for the SDK's activity that the class rule puts under each Activity. */
public class CaMDOActivity extends android.app.Activity {
}

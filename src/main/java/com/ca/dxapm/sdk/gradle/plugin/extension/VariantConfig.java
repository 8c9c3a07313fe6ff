/*
 * Holds one variant's settings: the name is fixed at construction, while plist and enabled change
 * only through their setters.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

/**
 * One entry of the 'variants' container in the 'cadxapmsdk' block, named after a build variant.
 * Its plist overrides the global one, and enabled false turns the SDK off for that variant.
 */
public class VariantConfig {

	private final String name;
	private String plist;
	/**
	 * Defaults to true, so an entry that never sets enabled leaves the SDK on; plist stays null
	 * until set.
	 */
	private boolean enabled = true;

	public VariantConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getPlist() {
		return plist;
	}

	public void setPlist(String plist) {
		this.plist = plist;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

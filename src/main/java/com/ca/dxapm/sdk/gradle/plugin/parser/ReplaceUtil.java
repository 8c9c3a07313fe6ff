/*
 * Static lookups, each reading one XmlParser list without changing it.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser;

import java.util.Map;
import java.util.regex.Pattern;

import org.objectweb.asm.Opcodes;

/**
 * Applies the XmlParser lists to one super class or one call. Every method returns null where
 * nothing changes.
 */
public class ReplaceUtil {

	public static String processClassReplacements(Map<String, String> list, String superName) {
		return list.get(superName);
	}

	/**
	 * True for the classes that the method rules call into, so that their own calls are not turned
	 * into calls to themselves.
	 */
	public static boolean checkFileSkip(Map<MethodDetails, MethodDetails> list, String className) {
		// Scans every rule target, so the cost grows with the number of method rules.
		for (MethodDetails target : list.values()) {
			if (target.getOwner().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A rule matches the call as 'owner.name', or as 'super:owner.name' where the call is a super
	 * call (invokespecial on the class's own super class). The call keeps its opcode, name and
	 * descriptor and gets the rule's owner.
	 */
	public static MethodDetails processRegExReplacement(Map<Pattern, String> list, int opcode, String owner,
			String name, String desc, String superName) {
		// e.g. an invokespecial of loadUrl on android/webkit/WebView from a class whose super
		// class is WebView gives super:android/webkit/WebView.loadUrl; with another opcode or
		// super class it is android/webkit/WebView.loadUrl. matches() must cover the whole string,
		// and the first matching rule in list order wins.
		String call = (opcode == Opcodes.INVOKESPECIAL && owner.equals(superName) ? "super:" : "") + owner + "." + name;
		for (Map.Entry<Pattern, String> rule : list.entrySet()) {
			if (rule.getKey().matcher(call).matches()) {
				return new MethodDetails(opcode, rule.getValue(), name, desc);
			}
		}
		return null;
	}

	public static MethodDetails processMethodReplacement(Map<MethodDetails, MethodDetails> list, Integer opcode,
			String owner, String name, String desc) {
		// The key compares all four fields, so the opcode must match as well as owner, name and
		// descriptor.
		return list.get(new MethodDetails(opcode, owner, name, desc));
	}

	/**
	 * Swaps each stub type for the type it stands for, in the owner and in the descriptor. Owner ""
	 * is a declared method, where only the descriptor counts.
	 */
	public static MethodDetails processSpecialReplacement(Map<String, String> list, String owner, String desc) {
		String newOwner = list.getOrDefault(owner, owner);
		String newDesc = desc;
		for (Map.Entry<String, String> stub : list.entrySet()) {
			// Only whole L...; references change: stub a/B to c/D turns (La/B;)V into (Lc/D;)V,
			// leaves La/BX; alone and also changes [La/B;.
			newDesc = newDesc.replace("L" + stub.getKey() + ";", "L" + stub.getValue() + ";");
		}
		if (newOwner.equals(owner) && newDesc.equals(desc)) {
			return null;
		}
		return new MethodDetails(0, newOwner, "", newDesc);
	}
}

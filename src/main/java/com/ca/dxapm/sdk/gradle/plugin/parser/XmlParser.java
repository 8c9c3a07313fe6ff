/*
 * parseXML fills the four public maps from one rule file. They start empty and are never cleared,
 * so a second call adds to them. As LinkedHashMaps they keep document order, and a repeated key
 * keeps its first position but takes the last value.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser;

import com.ca.dxapm.sdk.gradle.plugin.constants.Constants;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.objectweb.asm.Opcodes;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the rewrite rules of android.xml (see the file in the plugin's resources) into the four
 * lists that ReplaceUtil takes. The special replacements come from the stub table in Constants.
 */
public class XmlParser {

	/** Super class to the class that takes its place. */
	public final Map<String, String> classReplacementList = new LinkedHashMap<>();
	/** A call to the call that takes its place. */
	public final Map<MethodDetails, MethodDetails> methodReplacementList = new LinkedHashMap<>();
	/** A pattern on 'owner.name' of a call to the owner that the method rules name. */
	public final Map<Pattern, String> regExReplacementList = new LinkedHashMap<>();
	/** Stub class to the class it stands for. */
	public final Map<String, String> specialReplacementList = new LinkedHashMap<>();

	public void parseXML(String path) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));

		// getElementsByTagName finds each tag at any depth, in document order.
		for (Element e : elements(doc, "classReplacement")) {
			classReplacementList.put(e.getAttribute("from"), e.getAttribute("to"));
		}
		for (Element e : elements(doc, "regExReplacement")) {
			regExReplacementList.put(Pattern.compile(e.getAttribute("pattern")), e.getAttribute("owner"));
		}
		for (Element e : elements(doc, "methodReplacement")) {
			methodReplacementList.put(
					new MethodDetails(opcode(e.getAttribute("opcode")), e.getAttribute("owner"), e.getAttribute("name"), e.getAttribute("desc")),
					new MethodDetails(opcode(e.getAttribute("newOpcode")), e.getAttribute("newOwner"), e.getAttribute("newName"), e.getAttribute("newDesc")));
		}
		// Entries read "stub,real,group"; one whose real class is empty replaces nothing.
		for (String stub : Constants.Companion.getStubsArray()) {
			// The limit -1 keeps trailing empty fields, so an entry such as a/B,, still has
			// fields[1] instead of throwing; e.g. a/B,c/D,g maps a/B to c/D.
			String[] fields = stub.split(",", -1);
			if (!fields[0].isEmpty() && !fields[1].isEmpty()) {
				specialReplacementList.put(fields[0], fields[1]);
			}
		}
	}

	private static int opcode(String name) throws Exception {
		// The attribute names a public Opcodes field read by reflection, e.g. INVOKEVIRTUAL gives
		// Opcodes.INVOKEVIRTUAL; an unknown name throws NoSuchFieldException out of parseXML.
		return Opcodes.class.getField(name).getInt(null);
	}

	private static Element[] elements(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		// Copies the NodeList into an array so the rule loops can use for-each.
		Element[] result = new Element[nodes.getLength()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Element) nodes.item(i);
		}
		return result;
	}
}

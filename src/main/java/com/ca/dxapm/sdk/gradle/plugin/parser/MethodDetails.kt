package com.ca.dxapm.sdk.gradle.plugin.parser

/**
 * One method call: its opcode, owner, name and descriptor, in slash-separated internal form.
 */
data class MethodDetails(val opcodeInfo: Int, val owner: String, val name: String, val desc: String)

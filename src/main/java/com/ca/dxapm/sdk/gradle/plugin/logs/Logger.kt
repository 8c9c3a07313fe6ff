/*
 * Static helpers: printCritical prefixes the plugin name on the console and then passes the bare
 * message to print, while debug only calls print.
 */
package com.ca.dxapm.sdk.gradle.plugin.logs

import com.ca.dxapm.sdk.gradle.plugin.CADxAPMPlugin
import java.io.File

/**
 * Critical messages always reach the console. Every message also goes to debugFilePath, but only
 * while the extension's logInstrumentation is on and that file exists.
 */
class Logger {

    companion object {

        @JvmField
        var debugFilePath: String? = null

        @JvmStatic
        fun printCritical(message: String) {
            println("${CADxAPMPlugin.PLUGIN_NAME}: $message")
            print(message)
        }

        @JvmStatic
        fun print(message: String) {
            // A null path ends here; the file is only appended to, never created, so it must
            // already exist for anything to be written.
            val file = debugFilePath?.let { File(it) } ?: return
            if (CADxAPMPlugin.extension?.logInstrumentation == true && file.exists()) {
                file.appendText(message + System.lineSeparator())
            }
        }

        @JvmStatic
        fun debug(message: String) {
            print(message)
        }
    }
}

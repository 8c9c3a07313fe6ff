/*
 * Holds the plugin's shared constants: user-facing error and status messages, the properties file
 * name, the SDK folder name and a list of stub descriptors. Everything lives in the companion
 * object, so callers read them as Constants.X without an instance. The message strings are
 * compile-time constants, while the stub entries are plain vals.
 */
package com.ca.dxapm.sdk.gradle.plugin.constants

class Constants {

    companion object {

        const val SDK_NAME = "CA DX APM SDK"

        const val SDK_CONFIGURATION_ERROR = "CA DX APM SDK can not be configured."

        const val MISSING_RULE_FILE = "Missing rule file"

        const val SDK_TASK_CREATION_ERROR = "Error creating configuration task"

        const val MISSING_PLIST = "CA DX APM SDK is enabled, but no plist is specified. Please specify the plist value in the 'cadxapmsdk' block in build.gradle file"

        const val PLIST_DOESNOT_EXIST = "Provided plist file does not exists"

        const val PLIST_INVALID_NAME = "Provided plist does not have a valid name. The file name should end with 'camdo.plist'"

        const val PLIST_COPY_ERROR = "Error copying plist file"

        const val INTERCEPTOR_COPY_ERROR = "Error copying CaMDOInterceptor file"

        const val ERROR_CREATING_LOG_FILE = "Error creating logfile"

        const val ERROR_FINDING_ASSETS = "Can not find assets folder"

        //Plugin related constants
        const val SDK_PLUGIN_PROPERTIES_FILENAME = "axa-sdk-plugin.properties"

        //File constants
        const val CA_SDK_FOLDER = "cadxapmsdk"

        /**
         * Each stub entry is three comma-separated fields: a stub class path, the class path it
         * pairs with, and a group label. This entry leaves the last two fields empty.
         */
        val MAAStub = "com/ca/android/integrations/MAAStub,,"

        val IStub_XWalkGetBitmapCallbackInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkGetBitmapCallbackInternal,org/xwalk/core/internal/XWalkGetBitmapCallbackInternal,crosswalk"

        /**
         * The escaped dollar puts a literal $ in the string, which is the JVM internal form for
         * the nested class LoadStatusInternal.
         */
        val IStub_XWalkUIClientInternal_LoadStatusInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkUIClientInternal_LoadStatusInternal,org/xwalk/core/internal/XWalkUIClientInternal\$LoadStatusInternal,crosswalk"

        val IStub_XWalkWebResourceRequestInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkWebResourceRequestInternal,org/xwalk/core/internal/XWalkWebResourceRequestInternal,crosswalk"

        val IStub_XWalkViewInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkViewInternal,org/xwalk/core/internal/XWalkViewInternal,crosswalk"

        val IStub_XWalkResourceClientInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkResourceClientInternal,org/xwalk/core/internal/XWalkResourceClientInternal,crosswalk"

        val IStub_XWalkWebResourceResponseInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkWebResourceResponseInternal,org/xwalk/core/internal/XWalkWebResourceResponseInternal,crosswalk"

        val IStub_XWalkUIClientInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkUIClientInternal,org/xwalk/core/internal/XWalkUIClientInternal,crosswalk"

        /**
         * Collects all eight stub entries in declaration order. An entry added above is not picked
         * up here unless it is also listed.
         */
        val stubsArray:Array<String> = arrayOf(MAAStub, IStub_XWalkGetBitmapCallbackInternal, IStub_XWalkUIClientInternal_LoadStatusInternal, IStub_XWalkWebResourceRequestInternal, IStub_XWalkViewInternal, IStub_XWalkResourceClientInternal, IStub_XWalkWebResourceResponseInternal ,IStub_XWalkUIClientInternal)

    }

}

#!/usr/bin/env bash
# Runs the plugin in its host, in-process: example/run.sh GRADLE_VERSION APP_DIR [CLASS_FOLDER_OR_JAR ...] [--ref JAR ...]
# GRADLE_VERSION is the gradle-api to run on (8.5 or 7.6); see Runner.java for the rest.
set -euo pipefail
version=$1; shift
root=$(cd "$(dirname "$0")/.." && pwd)
cp="$root/target/classpath-$version.txt"
[ -f "$root/target/classes/android.xml" ] || mvn -q -f "$root/pom.xml" compile
[ -f "$cp" ] || mvn -q -f "$root/pom.xml" dependency:build-classpath -Dgradle.api.version="$version" -Dmdep.outputFile="$cp"
jar=$(tr ':' '\n' < "$cp" | grep "/gradle-api-$version.jar$")
bash "$root/example/gradle-links.sh" "$jar" "$root/target/gradle-links-$version"
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    -cp "$root/target/classes:$(cat "$cp"):$root/target/gradle-links-$version/*" "$root/example/Runner.java" "$@"

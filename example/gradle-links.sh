#!/usr/bin/env bash
# Makes a folder of links to one gradle-api jar, one for each Gradle module and outside jar that the
# jar's own *-classpath.properties name, so that ProjectBuilder finds a jar for each on the class path.
# Usage: gradle-links.sh <gradle-api-VERSION.jar> <folder>
set -euo pipefail
jar=$1; dir=$2
version=$(basename "$jar" .jar); version=${version#gradle-api-}
[ -e "$dir/gradle-api-$version.jar" ] && exit 0
mkdir -p "$dir"
for entry in $(unzip -Z1 "$jar" '*-classpath.properties'); do
    ln -sf "$jar" "$dir/${entry%-classpath.properties}-$version.jar"
    for name in $(unzip -p "$jar" "$entry" | sed -n 's/^runtime=//p' | tr ',' ' '); do
        ln -sf "$jar" "$dir/$name"
    done
done
ln -sf "$jar" "$dir/gradle-api-$version.jar"

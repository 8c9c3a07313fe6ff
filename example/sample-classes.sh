#!/usr/bin/env bash
# Compiles the sample app's Java sources into example/app/build/classes against the served jars,
# which it copies into example/app/build/libs: android, support-v4 and okhttp (with okio).
set -euo pipefail
app=$(cd "$(dirname "$0")/app" && pwd)
for artifact in com.google.android:android:4.1.1.4 com.google.android:support-v4:r7 \
        com.squareup.okhttp3:okhttp:3.14.9 com.squareup.okio:okio:1.17.2; do
    mvn -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="$app/build/libs"
done
javac -nowarn --release 8 -cp "$app/build/libs/*" -d "$app/build/classes" $(find "$app/src/main/java" -name '*.java')

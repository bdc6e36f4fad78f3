#!/usr/bin/env bash
# Runs the Kotlin compiler (the embeddable one, which the Compose and serialization plugins
# are built for) from Maven's compile and test-compile steps.
# Usage: kotlinc.sh <local repository> <output dir> <class path> <module name> <source dir>...
set -euo pipefail
repo=$1 out=$2 cp=$3 module=$4
shift 4
k=$repo/org/jetbrains/kotlin
v=2.1.21
compiler=$k/kotlin-compiler-embeddable/$v/kotlin-compiler-embeddable-$v.jar
compiler+=:$k/kotlin-stdlib/$v/kotlin-stdlib-$v.jar:$repo/org/jetbrains/annotations/13.0/annotations-13.0.jar
compiler+=:$k/kotlin-script-runtime/$v/kotlin-script-runtime-$v.jar:$k/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar
compiler+=:$k/kotlin-daemon-embeddable/$v/kotlin-daemon-embeddable-$v.jar
compiler+=:$repo/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar
compiler+=:$repo/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar
sources=()
for d in "$@"; do [ -d "$d" ] && sources+=("$d"); done
[ ${#sources[@]} -gt 0 ] || exit 0
mkdir -p "$out"
friends=()
[ "$module" = healthassistant-test ] && friends=("-Xfriend-paths=$(dirname "$out")/classes")
exec java -Xmx3g -cp "$compiler" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -d "$out" -classpath "$cp" -module-name "$module" -jvm-target 17 -no-stdlib -no-reflect \
  -Xplugin="$k/kotlin-compose-compiler-plugin-embeddable/$v/kotlin-compose-compiler-plugin-embeddable-$v.jar" \
  -Xplugin="$k/kotlin-serialization-compiler-plugin-embeddable/$v/kotlin-serialization-compiler-plugin-embeddable-$v.jar" \
  "${friends[@]}" "${sources[@]}"

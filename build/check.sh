#!/usr/bin/env bash
# Compile check while the work is in progress: bash build/check.sh NAME
# Builds in /tmp/check-NAME (not target/), so several people can check at once, with every source in
# (build/excluded.txt is ignored). Prints the errors:
# Kotlin's first (kotlinc sees the Java sources); if Kotlin fails, a javac pass over the Java files alone
# follows, so Java errors show too (errors there about voice/ Kotlin types come from the Kotlin failure).
# Resource link errors (aapt2) show first when res/ or the manifest is broken.
N=${1:-$$}; B=/tmp/check-$N; cd "$(dirname "$0")/.."
LINK_OPTIONAL=1 mvn -B -o -q compile -Dbuild.dir="$B" -Dexcluded.list=/dev/null > "$B.log" 2>&1
rc=$?
grep -E '^(e: |\[ERROR\] (/|file:)|error:|RESOURCE LINK|.*: error)' "$B.log" | sed "s|file://||; s|$B/staged/|src/main/java/|" | sort -u | head -300
if [ $rc -ne 0 ] && grep -q 'kotlin-maven-plugin' "$B.log"; then
    echo "== Kotlin failed; javac over the Java files alone:"
    mvn -B -o -q dependency:build-classpath -Dmdep.outputFile="$B.cp" -Dbuild.dir="$B" > /dev/null 2>&1
    javac -nowarn -encoding UTF-8 -Xmaxerrs 2000 -proc:none -d "$B/javac-out" -cp "$B/classes:$(cat "$B.cp")" \
        $(find "$B/staged" "$B/generated-sources" stubs -name '*.java') 2>&1 | grep -E '^\S+\.java:[0-9]+: error' | sed "s|$B/staged/|src/main/java/|" | head -300
fi
[ $rc -eq 0 ] && echo "== compile OK" || echo "== compile FAILED (full log: $B.log)"
touch "$B.log"

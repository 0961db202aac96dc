#!/bin/sh
# Stand-in for FlowDroid, which no registry here serves: flowDroid.sh <apk> <prmDomains.txt> <out.txt>
# Runs FlowDroid.java with Java's single-file launcher on the build's target/lib.
root=$(cd "$(dirname "$0")/../.." && pwd)
exec java -cp "$root/target/lib/*" "$root/stubs/FlowDroid/FlowDroid.java" "$@" "$root/resources/AndroidPlatforms"

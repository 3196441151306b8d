#!/usr/bin/env bash
# Stands in for the platform server: compiles EventSender against the plug-in's bin/ and sends the
# events of the file given, with the codebase from which the plug-in loads the sender's event classes.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
[ -d "$root/bin/de" ] || (cd "$root" && mvn -B -q compile)
out=$root/target/stubs
mkdir -p "$out"
javac -cp "$root/bin" -d "$out" "$root/stubs/EventSender.java"
exec java -cp "$out:$root/bin" -Djava.rmi.server.codebase="file:$out/" EventSender "$@"

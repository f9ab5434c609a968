#!/usr/bin/env bash
# Starts the connector on this machine: builds it, starts the Power BI API stand-in in the background, runs the
# scanner stand-in, then stops the API stand-in.
# Usage: stubs/run.sh [settings.properties] [tenant.json]  (the settings must point at http://127.0.0.1:8765)
set -euo pipefail
cd "$(dirname "$0")/.."
settings=${1:-stubs/data/powerbi.properties}
tenant=${2:-stubs/data/tenant.json}
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
java -cp "$classpath" almero.standin.PowerBiApiServer 8765 "$tenant" &
api=$!
trap 'kill $api' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.2; done
java -cp "$classpath" -Djava.util.logging.SimpleFormatter.format='%4$s %5$s%6$s%n' almero.standin.Scanner "$settings"

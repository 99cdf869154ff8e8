#!/usr/bin/env bash
# Builds the service, starts Redis if it does not answer, starts the stand-ins of stubs/, then runs the service.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
bash ./redis.sh
java -cp "target/test-classes:$(cat target/test-classpath.txt)" stubs.StandIns &
trap 'kill $! 2>/dev/null' EXIT
sleep 3
java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED -jar target/weitaokr-1.0.0.jar "$@"

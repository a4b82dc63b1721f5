#!/usr/bin/env bash
# Starts org.example.Main (or the class named by MAIN=...) with the given arguments on a JDK 21+.
# Build first with: mvn -q package -DskipTests (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="${JAVA_HOME_21:-$(ls -d /usr/lib/jvm/temurin-2[1-9]-jdk-* 2>/dev/null | tail -1)}"
exec "$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED ${JAVA_OPTS:-} \
    -cp "target/classes:target/lib/*" "${MAIN:-org.example.Main}" "$@"

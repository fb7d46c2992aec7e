#!/usr/bin/env bash
# The start (README): builds, then runs the app in its host, Robolectric, reading commands from
# standard input until the app exits or the input ends.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  org.junit.runner.JUnitCore fr.brivevio.screencall.start.Start

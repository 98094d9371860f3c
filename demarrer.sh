#!/usr/bin/env bash
# The start (README): builds, then launches MainActivity under Robolectric; the page's part is read
# from standard input (Maven would swallow it, hence the separate java run).
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" com.ralladex.app.Hote "$@"

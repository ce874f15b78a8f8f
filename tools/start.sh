#!/usr/bin/env bash
# Starts the servers and runs the app in its host, Robolectric: the real Application, then
# MainActivity until its first screen settles; prints that screen and saves target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/servers.sh start
trap 'bash tools/servers.sh stop' EXIT
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
cat target/start.txt

#!/usr/bin/env bash
# Builds the app and runs every test, with the servers it talks to started on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/servers.sh start
trap 'bash tools/servers.sh stop' EXIT
mvn -B test

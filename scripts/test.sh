#!/usr/bin/env bash
# Builds the app and runs all tests under Robolectric, with the local backend (Parse Server, stand-ins) running.
set -euo pipefail
cd "$(dirname "$0")/.."
bash backend/run.sh start
trap 'bash backend/run.sh stop' EXIT
mvn -B -q -Pprepare initialize
mvn -B test "$@"

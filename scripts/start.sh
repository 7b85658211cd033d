#!/usr/bin/env bash
# Starts the app the way a user does: the manifest's launcher activity under Robolectric (the host here), with the backend
# running; saves a screenshot of the screen it reaches as target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash backend/run.sh start
trap 'bash backend/run.sh stop' EXIT
mvn -B -q -Pprepare initialize
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/start.png"

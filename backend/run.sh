#!/bin/bash
# Starts or stops the app's local backend:
#   PostgreSQL 15 with PostGIS (cluster 15/main; role, password and database "play"),
#   Parse Server on http://127.0.0.1:1337/parse and the media files on http://127.0.0.1:1337/media/,
#   the Vimeo stand-in (stubs/vimeo-server.js) on http://127.0.0.1:1338/,
# and loads the sample data (ids in target/backend/sample.json). Logs and pids are in
# target/backend/, mails written by the mail stand-in in target/mail/. Runs as root.
# Usage: bash backend/run.sh start|stop
set -e
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
RUN="$ROOT/target/backend"

running() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

start_node() { # name script (run in target/backend: Parse Server writes logs/ and files/ there)
  cd "$RUN"
  BACKEND_BASE_TIME="$BASE" setsid nohup node "$2" >"$RUN/$1.log" 2>&1 </dev/null &
  echo $! >"$RUN/$1.pid"
}

wait_for() { # name url text
  for _ in $(seq 1 120); do
    curl -sf "$2" 2>/dev/null | grep -q "$3" && return 0
    running "$1" || break
    sleep 0.5
  done
  echo "$1 does not answer on $2; see $RUN/$1.log" >&2
  tail -n 20 "$RUN/$1.log" >&2
  exit 1
}

psql_su() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }

start() {
  mkdir -p "$RUN"
  if [ "$(dpkg-query -W -f='${Status}\n' postgresql postgresql-15-postgis-3 2>/dev/null | grep -c 'install ok installed')" != 2 ]; then
    apt-get -o DPkg::Lock::Timeout=900 update
    DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=900 install -y postgresql postgresql-15-postgis-3
  fi
  [ -d "$ROOT/backend/node_modules" ] || (cd "$ROOT/backend" && npm ci --no-audit --no-fund)

  pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
  if ! pg_lsclusters -h | grep -q '^15 *main .*online'; then
    pg_ctlcluster 15 main start
    touch "$RUN/pg-started"
  fi
  [ "$(psql_su -c "SELECT 1 FROM pg_roles WHERE rolname = 'play'")" = 1 ] ||
    psql_su -c "CREATE ROLE play LOGIN PASSWORD 'play'"
  [ "$(psql_su -c "SELECT 1 FROM pg_database WHERE datname = 'play'")" = 1 ] ||
    psql_su -c "CREATE DATABASE play OWNER play"
  psql_su -d play -c "CREATE EXTENSION IF NOT EXISTS postgis"

  # One base time for the Vimeo stand-in's events and the live concerts of the sample data.
  if running vimeo; then BASE="$(cat "$RUN/base-time")"; else BASE="$(date +%s%3N)"; echo "$BASE" >"$RUN/base-time"; fi
  load=
  if ! running parse; then
    rm -rf "$RUN/files"
    start_node parse "$ROOT/backend/server.js"
    load=1
  fi
  if ! running vimeo; then
    start_node vimeo "$ROOT/stubs/vimeo-server.js"
    load=1
  fi
  wait_for parse http://127.0.0.1:1337/parse/health '"ok"'
  wait_for vimeo http://127.0.0.1:1338/video/124747/config progressive
  if [ -n "$load" ] || [ ! -f "$RUN/sample.json" ]; then
    (cd "$ROOT/backend" && BACKEND_BASE_TIME="$BASE" node sample-data.js)
  else
    echo "Backend already running; sample data in $RUN/sample.json"
  fi
}

stop() {
  for name in vimeo parse; do
    if running "$name"; then
      pid="$(cat "$RUN/$name.pid")"
      kill "$pid"
      for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    fi
    rm -f "$RUN/$name.pid"
  done
  if [ -f "$RUN/pg-started" ]; then
    pg_ctlcluster 15 main stop
    rm -f "$RUN/pg-started"
  fi
}

case "$1" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Installs what a new machine lacks and starts or stops the servers the app talks to, all on
# loopback: PostgreSQL and Parse Server (real), mosquitto (real) and the bot API stand-in
# (stubs/bot-api). Also writes the hosts file and trust store that point the app's
# https://*.example hosts at this machine (target/servers).
#   tools/servers.sh install | start | stop
set -euo pipefail
cd "$(dirname "$0")/.."
S=target/servers
HOSTS="bots-api.example chat-api.example api.example api.chatbridge.example assets.example www.sample-site.example"
mkdir -p "$S"

install() {
  local missing=()
  for pkg in aapt android-framework-res mosquitto mosquitto-clients postgresql openssl; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg")
  done
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
  fi
  [ -d tools/servers/node_modules/parse-server ] || (cd tools/servers && npm ci --no-audit --no-fund --loglevel=error >/dev/null)
  if [ ! -f "$S/truststore.p12" ]; then
    local san; san=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=bots-api.example" \
      -addext "subjectAltName=${san}IP:127.0.0.1" -keyout "$S/server.key" -out "$S/server.crt" 2>/dev/null
    keytool -importcert -noprompt -alias bot-api -file "$S/server.crt" -keystore "$S/truststore.p12" \
      -storetype PKCS12 -storepass changeit >/dev/null
  fi
  echo "127.0.0.1 $HOSTS" > "$S/hosts"
}

wait_for() { # url
  for _ in $(seq 1 60); do curl -ks -o /dev/null "$1" && return 0; sleep 1; done
  echo "no answer from $1" >&2; return 1
}

start() {
  install
  stop >/dev/null 2>&1 || true
  install -d -o postgres -g postgres -m 2775 /var/run/postgresql
  pg_ctlcluster 15 main start -- -o "-c listen_addresses=127.0.0.1" >/dev/null 2>&1 || pg_ctlcluster 15 main status >/dev/null
  su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE USER parse WITH PASSWORD 'parse'\""
  su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='parse'\"" | grep -q 1 \
    || su postgres -c "psql -qc 'CREATE DATABASE parse OWNER parse'"
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > "$S/mosquitto.conf"
  mosquitto -c "$S/mosquitto.conf" > "$S/mosquitto.log" 2>&1 & echo $! > "$S/mosquitto.pid"
  cat > "$S/parse.json" <<JSON
{"appId": "cricket", "masterKey": "cricket-master", "databaseURI": "postgres://parse:parse@127.0.0.1:5432/parse",
 "serverURL": "http://127.0.0.1:1337/parse", "host": "127.0.0.1", "port": 1337, "allowClientClassCreation": true,
 "masterKeyIps": ["127.0.0.1", "::1"]}
JSON
  PARSE_SERVER_LOGS_FOLDER="$S/logs" node tools/servers/node_modules/parse-server/bin/parse-server "$S/parse.json" > "$S/parse.log" 2>&1 & echo $! > "$S/parse.pid"
  wait_for http://127.0.0.1:1337/parse/health
  node stubs/bot-api/server.js stubs/bot-api/bots.json > "$S/bot-api.log" 2>&1 & echo $! > "$S/bot-api.pid"
  wait_for https://127.0.0.1:443/v1/bots
}

stop() {
  for p in bot-api parse mosquitto; do
    [ -f "$S/$p.pid" ] && kill "$(cat "$S/$p.pid")" 2>/dev/null || true
    rm -f "$S/$p.pid"
  done
  pg_ctlcluster 15 main stop >/dev/null 2>&1 || true
}

"$@"

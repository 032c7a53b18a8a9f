#!/bin/bash
# Starts the stand-in servers: the backend replacement (stubs/server, HTTPS on 127.0.0.1:443) and a
# private prosody (stubs/prosody, XMPP on 127.0.0.1:5222), both on the data dir given (default
# target/server-data; created if missing, kept between runs). Stops running ones first.
# MELSAVO_IP (default 127.0.0.1) is the loopback address both listen on, so that checkouts can each
# run their own pair; res.sh writes the same address into target/hosts.
# Needs root (port 443) and Debian's prosody. Logs and pids: target/servers/.
set -e
cd "$(dirname "$0")/.."
DATA=$(realpath -m "${1:-target/server-data}")
RUN=target/servers
stubs/stop-servers.sh
# Debian's package starts a system prosody on 5222 when it is installed: the private one replaces it.
pgrep -af '^lua[0-9.]* /usr/bin/prosody' | grep -v -- --config | cut -d' ' -f1 | xargs -r kill && sleep 1 || true
export MELSAVO_IP=${MELSAVO_IP:-127.0.0.1}
command -v prosody >/dev/null || { echo "prosody missing: apt-get install -y prosody" >&2; exit 1; }
for port in 443 5222; do
  if ss -Hltn "src $MELSAVO_IP:$port" | grep -q .; then echo "port $port is in use" >&2; exit 1; fi
done
mkdir -p "$RUN" "$DATA/chat" target/server
javac -nowarn -d target/server $(find stubs/server/src -name '*.java') src/main/java/com/melsavo/app/utiles/Keys.java
MELSAVO_CHAT_DATA="$DATA/chat" MELSAVO_CHAT_PLUGINS="$PWD/stubs/prosody" setsid prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" -F \
  >"$RUN/prosody.out" 2>&1 </dev/null & echo $! >"$RUN/prosody.pid"
setsid java -cp target/server:stubs/server/data backend.Server "$DATA" stubs/ca/server.p12 \
  >"$RUN/backend.log" 2>&1 </dev/null & echo $! >"$RUN/backend.pid"
for i in $(seq 100); do
  if ss -Hltn "src $MELSAVO_IP:443" | grep -q . && ss -Hltn "src $MELSAVO_IP:5222" | grep -q .; then
    echo "servers up: backend https://$MELSAVO_IP:443, prosody $MELSAVO_IP:5222, data $DATA"; exit 0
  fi
  sleep 0.2
done
echo "servers did not start; see $RUN/backend.log and $DATA/chat/prosody.log" >&2
exit 1

#!/bin/bash
# Stops the stand-in servers started by stubs/start-servers.sh (by the pids it recorded).
cd "$(dirname "$0")/.."
for name in backend prosody; do
  f=target/servers/$name.pid
  [ -f "$f" ] || continue
  pid=$(cat "$f")
  if kill "$pid" 2>/dev/null; then
    for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$f"
done

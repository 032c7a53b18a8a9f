#!/bin/bash
# Builds the app and runs its tests: installs the Debian packages the build and the servers need,
# starts the backend replacement and the chat server (stubs/) on an empty data dir (the Facebook test
# users of stubs/server/data sign up anew), runs Maven, stops the servers.
set -euo pipefail
cd "$(dirname "$0")"
need=""
for p in aapt android-framework-res prosody; do dpkg -s $p >/dev/null 2>&1 || need="$need $p"; done
if [ -n "$need" ]; then apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null; fi
mvn -B -q generate-sources
rm -rf target/server-data
bash stubs/start-servers.sh
trap 'bash stubs/stop-servers.sh' EXIT
mvn -B test

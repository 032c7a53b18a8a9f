#!/bin/bash
# Starts the app for a person: installs the Debian packages the build and the servers need, starts the
# backend replacement and the chat server on target/run-data (kept between runs), launches the
# manifest's launcher activity under Robolectric (src/test/java/com/melsavo/app/run/AppRun.java),
# follows each activity it starts and writes each screen it reaches to target/run/, stops the servers.
set -euo pipefail
cd "$(dirname "$0")"
need=""
for p in aapt android-framework-res prosody; do dpkg -s $p >/dev/null 2>&1 || need="$need $p"; done
if [ -n "$need" ]; then apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null; fi
rm -rf target/run
bash stubs/start-servers.sh target/run-data
trap 'bash stubs/stop-servers.sh' EXIT
rc=0
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false || rc=$?
echo "screens (NN-Name.png, NN-Name.txt): $PWD/target/run/"
exit $rc

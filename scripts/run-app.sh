#!/usr/bin/env bash
# Starts the backend stand-in and runs the app in Robolectric up to its home screen; writes
# target/screen.png and prints the visible texts. Pass -Ptester for a tester build.
set -euo pipefail
cd "$(dirname "$0")/.."
backend=$(bash stubs/backend/start.sh)
trap 'kill "$backend"' EXIT
mvn -q -B "$@" test-compile exec:exec@run-app

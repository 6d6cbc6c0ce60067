#!/usr/bin/env bash
# Starts the backend stand-in (Backend.java) in the background on port ${BACKEND_PORT:-443}, waits
# until it listens and prints its pid (stop it with kill <pid>). Its log: ${TMPDIR:-/tmp}/backend-<port>.log
set -euo pipefail
cd "$(dirname "$0")/../.."
port=${BACKEND_PORT:-443}
log=${TMPDIR:-/tmp}/backend-$port.log
java stubs/backend/Backend.java "$port" >"$log" 2>&1 &
pid=$!
for _ in $(seq 120); do
  if grep -q listening "$log"; then echo "$pid"; exit 0; fi
  if ! kill -0 "$pid" 2>/dev/null; then cat "$log" >&2; exit 1; fi
  sleep 0.5
done
kill "$pid"; echo "backend stand-in did not start" >&2; exit 1

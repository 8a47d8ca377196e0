#!/usr/bin/env bash
# ./run.sh test  — installs what the build needs, starts the stubs/ server, builds and runs the tests
# ./run.sh start — the same, then launches the app at LoaderActivity under Robolectric (AppStart)
set -euo pipefail
cd "$(dirname "$0")"
missing=""
for package in aapt android-framework-res unzip openssl; do
    dpkg -s "$package" > /dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
    apt-get update -qq && apt-get install -y -qq $missing
fi

python3 stubs/server.py > stubs/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
    (echo > /dev/tcp/127.0.0.1/80) 2> /dev/null && (echo > /dev/tcp/127.0.0.1/443) 2> /dev/null && break
    sleep 0.2
done

case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: ./run.sh [test|start]" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Starts icegridregistry and glacier2router in the background with the settings beside this file,
# writes their process ids to .hosts/*.pid and returns once both ports answer.
set -eu
cd "$(dirname "$0")/.."
rm -rf .hosts/registry
mkdir -p .hosts/registry
icegridregistry --Ice.Config=config/icegridregistry.cfg > .hosts/icegridregistry.log 2>&1 &
echo $! > .hosts/icegridregistry.pid
glacier2router --Ice.Config=config/glacier2router.cfg > .hosts/glacier2router.log 2>&1 &
echo $! > .hosts/glacier2router.pid
for port in 4061 4063; do
    for i in $(seq 100); do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
        sleep 0.1
    done
    echo "port $port does not answer; see .hosts/*.log" >&2
    exit 1
done

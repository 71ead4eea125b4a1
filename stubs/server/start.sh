#!/usr/bin/env bash
# Starts the app's local test servers in the background and waits until both answer:
#   - the web backend stand-in (stubs/server/Backend.java) on 127.0.0.1:80, log in target/backend.log
#   - prosody (XMPP, stubs/server/prosody.cfg.lua) on 127.0.0.1:5222, data/log/pid in target/prosody/
# Safe to run twice: a server already answering on its port is left alone. Callable from any folder.
# Clients resolve the host names with stubs/server/hosts (JVM: -Djdk.net.hosts.file=...).
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
root="$(cd "$here/../.." && pwd)"
mkdir -p "$root/target/prosody"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! up 5222; then
    if ! command -v prosody >/dev/null; then
        echo "start.sh: installing prosody"
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
        service prosody stop >/dev/null 2>&1 || true # we run our own instance, not the system one
    fi
    echo "start.sh: starting prosody"
    HELLOW_PROSODY_DIR="$root/target/prosody" nohup setsid prosody --config "$here/prosody.cfg.lua" -F \
        >>"$root/target/prosody/console.log" 2>&1 </dev/null &
fi

if ! up 80; then
    echo "start.sh: starting backend"
    nohup setsid java -Djava.awt.headless=true "$here/Backend.java" \
        >>"$root/target/backend.log" 2>&1 </dev/null &
    echo $! >"$root/target/backend.pid"
fi

for _ in $(seq 1 120); do
    if up 80 && up 5222; then echo "start.sh: backend on 127.0.0.1:80 and prosody on 127.0.0.1:5222 are up"; exit 0; fi
    sleep 0.5
done
echo "start.sh: FAILED: servers did not come up within 60 s" >&2
up 80 || { echo "--- backend not answering on 80; tail of target/backend.log:" >&2; tail -n 20 "$root/target/backend.log" >&2 || true; }
up 5222 || { echo "--- prosody not answering on 5222; tail of its logs:" >&2
    tail -n 20 "$root/target/prosody/console.log" "$root/target/prosody/prosody.log" >&2 || true; }
exit 1

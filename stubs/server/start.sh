#!/usr/bin/env bash
# Starts the app's local test servers in the background and waits until both answer:
#   - the web backend stand-in (stubs/server/Backend.java), HTTPS on 127.0.0.1:443, log in target/backend.log;
#     its key store and the trust store that the app's JVM reads (pom.xml) are made once in target/tls/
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

tls="$root/target/tls"
if [ ! -f "$tls/trust.p12" ]; then
    echo "start.sh: making the backend's TLS key"
    mkdir -p "$tls" && rm -f "$tls"/*
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.chatservice.example \
        -ext SAN=dns:www.chatservice.example -storetype PKCS12 -keystore "$tls/backend.p12" -storepass hellowtls
    keytool -exportcert -rfc -alias backend -keystore "$tls/backend.p12" -storepass hellowtls -file "$tls/backend.pem"
    keytool -importcert -noprompt -alias backend -file "$tls/backend.pem" -storetype PKCS12 \
        -keystore "$tls/trust.p12" -storepass hellowtls
    pkill -f "Backend.java 443" || true # a backend still running holds the old key
    while up 443; do sleep 0.2; done
fi

if ! up 443; then
    echo "start.sh: starting backend"
    nohup setsid java -Djava.awt.headless=true "$here/Backend.java" 443 "$tls/backend.p12" \
        >>"$root/target/backend.log" 2>&1 </dev/null &
    echo $! >"$root/target/backend.pid"
fi

for _ in $(seq 1 120); do
    if up 443 && up 5222; then echo "start.sh: backend on 127.0.0.1:443 and prosody on 127.0.0.1:5222 are up"; exit 0; fi
    sleep 0.5
done
echo "start.sh: FAILED: servers did not come up within 60 s" >&2
up 443 || { echo "--- backend not answering on 443; tail of target/backend.log:" >&2; tail -n 20 "$root/target/backend.log" >&2 || true; }
up 5222 || { echo "--- prosody not answering on 5222; tail of its logs:" >&2
    tail -n 20 "$root/target/prosody/console.log" "$root/target/prosody/prosody.log" >&2 || true; }
exit 1

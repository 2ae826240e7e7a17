#!/bin/bash
# Starts a throw-away, loopback-only XMPP server (Debian's prosody) for the tests, with the users
# alice and bob at the domain localhost. Run as root; does nothing when it already runs.
set -euo pipefail
R="$PWD/target/prosody"
if ! command -v prosody >/dev/null; then
  apt-get update -q </dev/null
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody </dev/null
fi
[ -x /etc/init.d/prosody ] && /etc/init.d/prosody stop >/dev/null 2>&1 || true
if [ -s "$R/prosody.pid" ] && kill -0 "$(cat "$R/prosody.pid")" 2>/dev/null; then exit 0; fi
mkdir -p "$R/data" "$R/certs"
cat > "$R/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$R/prosody.pid"
data_path = "$R/data"
certificates = "$R/certs"
log = { { levels = { min = "info" }, to = "file", filename = "$R/prosody.log" } }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
VirtualHost "localhost"
CFG
for u in alice bob; do prosodyctl --config "$R/prosody.cfg.lua" register $u localhost ${u}pw </dev/null; done
prosody --config "$R/prosody.cfg.lua" -D </dev/null
for i in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "prosody did not start"; cat "$R/prosody.log"; exit 1

-- Prosody (Debian 0.12) config for local tests: XMPP for chat.example on 127.0.0.1:5222,
-- plain-text auth, open in-band registration, no TLS, no s2s, no http.
-- Data, pid and log go to $HELLOW_PROSODY_DIR (set by start.sh), else <project>/target/prosody.
local here = debug.getinfo(1, "S").source:gsub("^@", ""):gsub("[^/]*$", "")
if not here:match("^/") then here = (os.getenv("PWD") or ".") .. "/" .. here end
local dir = ENV_HELLOW_PROSODY_DIR or (here .. "../../target/prosody")

data_path = dir
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
installer_plugin_path = dir .. "/plugins"
certificates = dir

run_as_root = true
admins = { }

c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
interfaces = { "127.0.0.1" }
s2s_ports = { }
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

allow_registration = true
-- no min_seconds_between_registrations / registration_throttle_max: no throttling

modules_enabled = {
	"roster"; "saslauth"; "disco"; "register"; "ping";
	"presence"; "message"; "iq"; "posix";
}
modules_disabled = { "s2s"; "s2s_auth_certs"; "tls"; "http"; "bosh"; "websocket" }

VirtualHost "chat.example"

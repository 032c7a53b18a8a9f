-- Stand-in chat server config: a private Debian prosody instance for the app's XMPP chat
-- (virtual host im.melsavo.com on 127.0.0.1:5222), started by stubs/start-servers.sh.
-- Accounts (<userId>@im.melsavo.com, the app account's password) are written by the backend
-- replacement into data_path; plain SASL over loopback, no TLS. stubs/prosody/mod_melsavo_log hands the
-- messages to the backend.
data_path = ENV_MELSAVO_CHAT_DATA
pidfile = ENV_MELSAVO_CHAT_DATA .. "/prosody.pid"
log = { info = ENV_MELSAVO_CHAT_DATA .. "/prosody.log" }
certificates = ENV_MELSAVO_CHAT_DATA
run_as_root = true
interfaces = { ENV_MELSAVO_IP or "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "carbons", "ping", "posix", "offline", "lastactivity", "melsavo_log" }
plugin_paths = { ENV_MELSAVO_CHAT_PLUGINS }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
VirtualHost "im.melsavo.com"

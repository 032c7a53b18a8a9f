-- Stand-in chat server module (stubs/prosody): hands every chat message with a body that a user
-- sends to the backend replacement, by appending it as one JSON line (from, to, id, body, when in
-- epoch ms) to <data_path>/messages.jsonl; the backend reads that file into its chat records.
local json = require "util.json";
local jid_node = require "util.jid".node;
local now = require "util.time".now;

local path = prosody.paths.data .. "/messages.jsonl";

local function record(event)
	local stanza = event.stanza;
	local body = stanza:get_child_text("body");
	if event.origin.type ~= "c2s" or not body or stanza.attr.type == "error" then return; end
	local file = assert(io.open(path, "a"));
	file:write(json.encode({ from = jid_node(stanza.attr.from), to = jid_node(stanza.attr.to), id = stanza.attr.id,
		body = body, when = math.floor(now() * 1000) }), "\n");
	file:close();
end

module:hook("pre-message/bare", record);
module:hook("pre-message/full", record);

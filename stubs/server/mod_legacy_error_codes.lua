-- Prosody module for the local test server: adds the legacy numeric "code" attribute
-- (XEP-0086) to outgoing <error/> elements, e.g. code="409" on a conflict. Old clients
-- such as Smack 3.2.1 read XMPPError.getCode() from it; without it they see -1.
local filters = require "util.filters";

local codes = {
	["bad-request"] = 400, ["conflict"] = 409, ["feature-not-implemented"] = 501,
	["forbidden"] = 403, ["gone"] = 302, ["internal-server-error"] = 500,
	["item-not-found"] = 404, ["jid-malformed"] = 400, ["not-acceptable"] = 406,
	["not-allowed"] = 405, ["not-authorized"] = 401, ["payment-required"] = 402,
	["policy-violation"] = 406, ["recipient-unavailable"] = 404, ["redirect"] = 302,
	["registration-required"] = 407, ["remote-server-not-found"] = 404,
	["remote-server-timeout"] = 504, ["resource-constraint"] = 500,
	["service-unavailable"] = 503, ["subscription-required"] = 407,
	["undefined-condition"] = 500, ["unexpected-request"] = 400,
};

local function add_code(stanza)
	if stanza.attr and stanza.attr.type == "error" then
		local err = stanza:get_child("error");
		if err and not err.attr.code then
			local cond = err:get_child(nil, "urn:ietf:params:xml:ns:xmpp-stanzas");
			err.attr.code = tostring(cond and codes[cond.name] or 500);
		end
	end
	return stanza;
end

local function init(session) filters.add_filter(session, "stanzas/out", add_code); end

function module.load() filters.add_filter_hook(init); end
function module.unload() filters.remove_filter_hook(init); end

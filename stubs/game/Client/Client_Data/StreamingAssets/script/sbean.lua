-- Stand-in generated protocol script: the export skips sbean.lua.
local skipped = i3k_get_translated_text('协议文本')

-- Stand-in game script in a subfolder.
local name = i3k_get_translated_text('背包')

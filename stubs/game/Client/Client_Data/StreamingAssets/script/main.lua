-- Stand-in game script: strings the export (1) collects from Lua.
local title = i3k_get_translated_text('你好，世界')
local start = i3k_get_translated_text( '开始游戏' )
local ok = i3k_get_translated_text('确定')
local ascii = i3k_get_translated_text('Exit')
local empty = i3k_get_translated_text('')

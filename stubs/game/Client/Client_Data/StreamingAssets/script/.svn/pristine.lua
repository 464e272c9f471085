-- Stand-in version-control copy: the export skips .svn folders.
local skipped = i3k_get_translated_text('版本库文本')

package com.welsara.switchme.ui

/** The four annotation tools. */
enum class Tool { SIGN, STAMP, TEXT, HIGHLIGHT }

package com.jalnovex.heineken.ui

open class MenuActionItem(val label: String)

/*
 * Menu action item that carries normal and selected Archivo icons plus a tipo.
 */
package com.jalnovex.heineken.ui

import com.jalnovex.heineken.model.Archivo

class IconMenuActionItem(label: String, val icon: Archivo?, val iconSelected: Archivo?, val tipo: Int) : MenuActionItem(label)

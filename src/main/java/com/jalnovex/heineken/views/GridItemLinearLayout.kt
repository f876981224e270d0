/*
 * Builds one grid cell from a Seccion by inflating grid_item into itself, loading the section
 * image, showing its name and sending taps to onItemClick with the section's position. When the
 * section allows downloads, a share button logs an archive click for the first detail and shares a
 * link built from that detail's file name.
 */
package com.jalnovex.heineken.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnovex.heineken.R
import com.jalnovex.heineken.extensions.sanitizeUrl
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.model.Menu
import com.jalnovex.heineken.model.Seccion
import com.jalnovex.heineken.utils.CustomGlide
import com.jalnovex.heineken.utils.CustomShare

class GridItemLinearLayout : LinearLayout {
    /**
     * The click listener reads this at tap time, so a value assigned after construction still
     * takes effect.
     */
    var onItemClick: ((Int) -> Unit) = { }

    /**
     * The XML constructors inflate and bind nothing, so such a cell stays empty.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, seccion: Seccion, menu: Menu? = null, parentSection: Seccion? = null) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(
            R.layout.grid_item,
            this
        )

        val image = findViewById<ImageView>(R.id.image)
        CustomGlide.loadGlideImageFromArchivo(image, seccion.imagen)
        val infoText = findViewById<TextView>(R.id.info_text)
        // Turns the two-character sequence backslash-n in stored names into a real line break.
        infoText.text = seccion.nombre.replace("\\n", "\n")

        this.setOnClickListener {
            onItemClick.invoke(seccion.position)
        }

        if (seccion.allow_download) {
            findViewById<Button>(R.id.shareButton).visibility = VISIBLE
            findViewById<Button>(R.id.shareButton).setOnClickListener {
                // The event is logged only when a first detail exists.
                seccion.detalle?.firstOrNull()?.let { detalle ->
                    EventManager.saveArchiveClickEvent(menu = menu, parentSection = parentSection, sectionDetail = detalle, 1)
                }
                val url = "https://media.example/images/appmercado/" + seccion.detalle?.firstOrNull()?.archivo?.nombre
                // The context must be an Activity, or this cast throws.
                CustomShare.shareLink(context as Activity, url.sanitizeUrl())
            }
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space.
            findViewById<Button>(R.id.shareButton).visibility = GONE
        }
    }
}

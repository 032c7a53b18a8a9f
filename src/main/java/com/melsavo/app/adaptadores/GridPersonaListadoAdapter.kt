/*
 * Feeds a RecyclerView grid of Persona records held in a mutable list that add, addAll and clear
 * change. onCreateViewHolder inflates persona_view_listado, and onBindViewHolder passes the item
 * at that position to PersonaViewHolder.bind, which sets the name and age, a status dot, a border
 * and a Glide-loaded image. Taps go back through onClickListener with the position and the
 * Persona.
 */
package com.melsavo.app.adaptadores

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.melsavo.app.R
import com.melsavo.app.basemodelos.Persona
import com.melsavo.app.utiles.Keys
import com.melsavo.app.utiles.Utiles

/**
 * Items for Grid View.
 */
class GridPersonaListadoAdapter(
    private val onClickListener: (Int, Persona) -> Unit,
    private val items: MutableList<Persona> = mutableListOf()
) : RecyclerView.Adapter<GridPersonaListadoAdapter.PersonaViewHolder>() {

    /**
     * Add item, replacing the one with the same id if present
     */
    fun add(persona: Persona) {

        // A linear scan for an entry with the same id leaves i at the match, or at items.size if
        // there is none.
        var encontro = false
        var i = 0
        while (i < items.size) {
            if (items[i].id == persona.id) {
                encontro = true
                break
            }
            i++
        }

        // Removing and then inserting at i keeps the replacement in the old slot, so giving [a, b,
        // c] a new b keeps the order a, b, c. No change notification is sent here.
        if (encontro) {
            items.removeAt(i)
            items.add(i, persona)
        } else {
            items.add(persona)
        }
    }

    fun addAll(persons: List<Persona>) {
        // Entries whose id is "-1" are dropped, and the rest are appended as they are, without the
        // id matching that add does.
        items.addAll(persons.filter { it.id != "-1" })
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonaViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.persona_view_listado, parent, false)
        return PersonaViewHolder(view)
    }

    override fun onBindViewHolder(holder: PersonaViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class PersonaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nombreEdad = itemView.findViewById<TextView>(R.id.nombre_edad)
        private val imagen = itemView.findViewById<ImageView>(R.id.imagen)
        private val estado = itemView.findViewById<ImageView>(R.id.estado)
        private val cont = itemView.findViewById<RelativeLayout>(R.id.cont)

        fun bind(persona: Persona) {

            // When the name equals "#vip#", the mostrar string resource, with markup stripped by
            // fromHtml(...).toString(), is shown instead of the name. The age is appended with no
            // separator.
            val txtNameAge = if (persona.nombre == "#vip#") {
                Html.fromHtml(itemView.context.resources.getString(R.string.mostrar))
                    .toString() + persona.edad
            } else {
                persona.nombre + persona.edad
            }

            nombreEdad.text = txtNameAge

            when {
                persona.isIsconectado -> estado.setImageResource(R.drawable.estado_verde)
                // If the time since the parsed offlineWhen exceeds Keys.TIEMPO_OFF, the dot is
                // grey; otherwise it is orange. A connected person is always green.
                System.currentTimeMillis() - Utiles.processDate(persona.offlineWhen) > Keys.TIEMPO_OFF -> estado.setImageResource(
                    R.drawable.estado_gris
                )
                else -> estado.setImageResource(R.drawable.estado_naranja)
            }

            cont.setBackgroundResource(
                if (persona.isVip) {
                    R.drawable.borde_redondeado_amarillo
                } else {
                    R.drawable.borde_normal
                }
            )

            with(Glide.with(itemView.context)) {

                load(persona.imagen)
                    .centerCrop()
                    .placeholder(R.drawable.loading_profile)
                    .into(imagen)
            }

            // adapterPosition is read when the tap happens, not when the row is bound.
            itemView.setOnClickListener { onClickListener(adapterPosition, persona) }
        }
    }
}

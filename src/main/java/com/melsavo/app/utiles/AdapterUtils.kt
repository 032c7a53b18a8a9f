/*
 * Linear scans of a persona list by id, returning the first match's index or the persona itself.
 */
package com.melsavo.app.utiles

import com.melsavo.app.basemodelos.Persona

object AdapterUtils {
    fun getPosition(personaId: String, personas: List<Persona>): Int {
        for ((index, persona) in personas.withIndex()) {
            if (persona.id == personaId)
                return index
        }
        // Returned for an empty list or when no persona has the id.
        return -1
    }

    fun findById(personaId: String, personas: List<Persona>): Persona? {
        for (persona in personas) {
            if (persona.id == personaId)
                return persona
        }
        return null
    }
}

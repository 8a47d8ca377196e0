/*
 * A name and value pair that json() and formData() turn into request bodies.
 */
package pl.zenbetra.wlodawa.rest

import java.io.Serializable

data class Parameter(val name: String, val value: Any): Serializable

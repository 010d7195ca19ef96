/*
 * Holds a device's name, address and type as three plain strings, compared and copied by value.
 */
package jp.co.cytarel.onkyo.tws.model

data class DeviceModel(
    val name: String,
    val address: String,
    val type: String
)

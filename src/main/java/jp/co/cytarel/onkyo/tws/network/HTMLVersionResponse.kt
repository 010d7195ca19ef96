/*
 * Holds the version and last-updated strings of an HTML version reply.
 */
package jp.co.cytarel.onkyo.tws.network

data class HTMLVersionResponse(
    val version: String,
    val lastUpdated: String
)

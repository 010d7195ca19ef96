/*
 * Pairs a title string with a description string; FirmwareVersion holds a list of these as its
 * changelog.
 */
package jp.co.cytarel.onkyo.tws.model

data class ChangelogItem(
    val title: String,
    val description: String
)

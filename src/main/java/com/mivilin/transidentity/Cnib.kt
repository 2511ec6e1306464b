package com.mivilin.transidentity

/**
 * Fields default to empty. score counts only seven of them, so cardType, matricule, grade, blood
 * and height never change the score.
 */
data class Cnib(
    var nip: String = "", var lastName: String = "", var firstNames: String = "",
    var birthDate: String = "", var birthPlace: String = "", var sex: String = "",
    var serial: String = "", var issued: String = "", var expires: String = "",
    var signature: String = "",
    var cardType: String = "",
    var matricule: String = "",
    var grade: String = "",
    var blood: String = "",        // groupe sanguin
    var height: String = "",       // taille
) {
    /** Score de complétude (0..7) pour comparer plusieurs lectures de la même carte. */
    fun score(): Int = listOf(nip, lastName, firstNames, birthDate, serial, issued, expires).count { it.isNotBlank() }
}

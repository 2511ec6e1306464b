/*
 * Lists the closed set of screens as a sealed interface, so a when over Screen can be exhaustive;
 * Client, Detail, Register and Chat carry a key, id or name.
 */
package com.mivilin.transidentity

sealed interface Screen {
    data object Home : Screen
    data object Pick : Screen
    data object Send : Screen
    data object Deposit : Screen
    data object Receive : Screen
    data object Clients : Screen
    data class Client(val key: String) : Screen
    data object ScanSms : Screen
    data object Manual : Screen
    data object BackupHome : Screen
    data class Detail(val id: String) : Screen
    data class Register(val id: String) : Screen
    data object Automation : Screen
    data class Chat(val id: Int, val name: String) : Screen
}

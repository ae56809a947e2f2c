/*
 * Lists the outcomes a quick tile tap can resolve to.
 */
package app.m24.connect

enum class TileAction { CONNECT, STOP, OPEN_APP, WAIT }

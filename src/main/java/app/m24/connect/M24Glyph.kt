/*
 * Enumerates nineteen glyph constants, ACCOUNT through PAYMENT, with no data attached.
 */
package app.m24.connect

enum class M24Glyph {
    ACCOUNT,
    GLOBE,
    POWER,
    SETTINGS,
    HELP,
    CHAT,
    MAIL,
    PHONE,
    DEVICES,
    UPDATE,
    SHIELD,
    INFO,
    COPY,
    CHECK,
    TILE,
    BATTERY,
    BACK,
    CHEVRON,
    PAYMENT,
}

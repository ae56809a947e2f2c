/*
 * Lists four tones a notice can take: info, success, warning and error.
 */
package app.m24.connect

enum class KanatNoticeTone {
    INFO,
    SUCCESS,
    WARNING,
    ERROR,
}

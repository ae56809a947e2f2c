package app.m24.connect

/**
 * Help entry whose steps keep list order, with a destination and action.
 */
data class HelpTopic(
    val id: String,
    val title: String,
    val steps: List<String>,
    val destination: HelpDestination,
    val action: String,
)

/** The screen a help topic's action button opens. */
enum class HelpDestination { ACCOUNT, SETTINGS, UPDATES }

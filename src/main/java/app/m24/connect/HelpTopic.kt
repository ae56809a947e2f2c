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

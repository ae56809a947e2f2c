/*
 * Acts only when the model has a pending confirmation, and consumes it before requesting the
 * connection.
 */
package app.m24.connect

internal fun confirmConnection(model: ActivationModel, activity: MainActivity) {
    if (model.confirmConnection) {
        model.consumeConfirmation()
        activity.requestConnection()
    }
}

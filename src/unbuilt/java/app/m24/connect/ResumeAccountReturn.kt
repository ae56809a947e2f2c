/*
 * Only when activity.accountReturn is positive, navigates to page with "account" and then resumes
 * the account model with true.
 */
package app.m24.connect

import androidx.compose.runtime.MutableState

internal fun resumeAccountReturn(
    activity: MainActivity,
    account: AccountModel,
    page: String,
    screens: MutableState<ArrayList<String>>,
) {
    if (activity.accountReturn > 0L) {
        navigate(page, screens, "account")
        account.resume(true)
    }
}

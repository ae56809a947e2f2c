/*
 * Shared monitor object that callers synchronize on so that changes to stored access happen one at
 * a time.
 */
package m24.client

object AccessMutationLock

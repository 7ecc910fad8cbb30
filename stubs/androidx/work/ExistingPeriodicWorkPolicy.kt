// Stand-in for androidx.work's ExistingPeriodicWorkPolicy: what to do when unique work of the same
// name is already enqueued. Only the policy this app uses.
package androidx.work

enum class ExistingPeriodicWorkPolicy { KEEP }

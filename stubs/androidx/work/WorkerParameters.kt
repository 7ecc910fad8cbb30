// Stand-in for androidx.work's WorkerParameters: what WorkManager hands each worker it creates.
package androidx.work

class WorkerParameters

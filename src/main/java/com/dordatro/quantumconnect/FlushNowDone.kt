/*
 * Passes server tasks to MailBridge.reconcile and returns the list it produces.
 */
package com.dordatro.quantumconnect

suspend fun flushNowDone(
    model: DeskViewModel,
    account: Account,
    tasks: List<ServerTask>,
): List<ServerTask> = MailBridge.reconcile(model.context, account, tasks)

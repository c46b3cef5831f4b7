/*
 * Bundles a poll's status string and token with an optional Account and License.
 */
package com.evvator.ai

data class PollResult(val status: String, val token: String, val me: Account?, val license: License?)

/*
 * Login outcome bundling a token and account with an optional License.
 */
package com.evvator.ai

data class LoginResult(val token: String, val account: Account, val license: License?)

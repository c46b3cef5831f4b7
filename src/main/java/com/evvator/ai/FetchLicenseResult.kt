/*
 * Gets the license poll result by passing the session and token to lanAuthApi.me.
 */
package com.evvator.ai

internal suspend fun MainActivity.fetchLicenseResult(session: LanSession, token: String): PollResult {
  return lanAuthApi.me(session, token)
}

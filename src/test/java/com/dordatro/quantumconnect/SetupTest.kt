/*
 * Signs in a Microsoft OAuth account that has only a CloudStub refresh token, while MailServer
 * plays the mail host. The access token is minted from the refresh token, and the stored refresh
 * token must change. The token then works as the mail password for both IMAP and SMTP, and it must
 * not appear in the connection log. It then checks the errors for a withdrawn sign-in and for an
 * empty refresh token.
 */
package com.dordatro.quantumconnect

import com.dordatro.quantumconnect.stubs.CloudStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTest : AppTest() {
    @Test
    fun microsoftMailSignsInWithATokenMintedFromItsRefreshToken() = CloudStub().use { cloud ->
        MailServer().use { server ->
            val refresh = cloud.signIn("ann@outlook.com")
            val provider = detectProvider("ann@outlook.com")!!
            val account = server.account("ms", "ann@outlook.com").copy(providerId = provider.id, oauthProvider = "microsoft",
                oauthRefresh = refresh, incomingAuth = "oauth2", outgoingAuth = "oauth2", password = "")
            val vm = launch().vm
            vm.update { it.with(account) }
            val token = MicrosoftAuth.accessToken(app, account)
            assertNotEquals(refresh, vm.desk.accounts.single { it.id == "ms" }.oauthRefresh) // the rotated token is kept
            // The mail user's password becomes the access token, so the sign-ins below succeed
            // only if the app presents that exact token.
            server.green.userManager.getUser(account.email).password = token
            var outcome: TestOutcome? = null
            vm.test(account) { outcome = it }
            waitFor { outcome != null }
            assertEquals("IMAP: connected and signed in. 1 folders on the server.\nSMTP: connected and signed in.", outcome!!.message)
            assertTrue(vm.connectionLog("ms").contains("OAuth 2.0 (XOAUTH2)") && !vm.connectionLog("ms").contains(token))
            // Signed in with only a refresh token, it checks mail and sends.
            server.deliver(account.email, "Welcome")
            assertEquals("1 new letter", vm.after { sync(listOf("ms"), "inbox", false) })
            vm.send(letterFrom(account, "jon@example.com", "Thanks"))
            assertEquals("Sent", vm.after(step = 100) {})
            assertEquals("Thanks", server.green.receivedMessages.last().subject)
            // A withdrawn sign-in asks for a new one.
            MicrosoftTokens.forget("ms")
            // With the cached token for "ms" dropped and the stub holding no refresh tokens, the
            // token endpoint answers invalid_grant to whatever refresh token the app sends.
            cloud.refreshTokens.clear()
            val refused = runCatching { MicrosoftAuth.accessToken(app, vm.desk.accounts.single { it.id == "ms" }) }.exceptionOrNull()
            assertTrue(refused is MicrosoftSignInException && refused.message!!.contains("expired or was withdrawn"))
            // Not signed in: no refresh token.
            vm.update { d -> d.copy(accounts = d.accounts.map { it.copy(oauthRefresh = "") }) }
            // Blanking every account's refresh token leaves nothing to exchange, so the sync stops
            // with this message.
            assertEquals("Test ms needs a token.", vm.after { sync(listOf("ms"), "inbox", false) })
        }
    }
}

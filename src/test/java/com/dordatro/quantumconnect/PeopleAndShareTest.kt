/*
 * Tests adding people from letters and from the phone's contacts, and turning share and mailto
 * intents into shared content. The phone's contacts come from FakePhoneProvider, registered under
 * the contacts authority and filled with Data rows. PhonePeople then searches against that
 * provider. The second test sends intents to the launched activity and reads ShareInbox.pending.
 * Each intent starts from a reset value, so an earlier share cannot pass for a later one.
 */
package com.dordatro.quantumconnect

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import com.dordatro.quantumconnect.stubs.FakePhoneProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class PeopleAndShareTest : AppTest() {

    /**
     * Each pair becomes one Data row under the same contact id and display name; the mimetype
     * marks it as email, phone or organization, and data1 holds the value.
     */
    private fun phoneContact(id: Long, name: String, vararg rows: Pair<String, String>) {
        rows.forEach { (type, value) ->
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("contact_id", id); put("display_name", name); put("mimetype", type); put("data1", value)
            })
        }
    }

    @Test
    fun peopleAreAddedFromLettersAndFromThePhone() {
        // The provider has to be registered before any insert, or the rows would have nowhere to
        // go.
        Robolectric.setupContentProvider(FakePhoneProvider::class.java, ContactsContract.AUTHORITY)
        phoneContact(7, "Helen Cho",
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to "helen@parishdesk.example",
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to "208-555-7777",
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE to "Parish Desk")
        phoneContact(8, "Rita Moss", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to "rita@moss.example")
        val vm = launch().vm
        // With no name given, the notice uses the address's local part.
        vm.addContact(Address("", "new@friend.example"))
        assertEquals("new added to People", vm.notice!!.text)
        // The upper-case address still counts as an existing entry, so matching ignores case here.
        vm.addContact(Address("Mara", "MARA@fieldnotes.example"))
        assertEquals("Mara is already in your address book.", vm.notice!!.text)

        val found = PhonePeople.search(app, "rita")
        assertEquals(listOf("rita@moss.example"), found.single().emails)
        // A partial phone number finds the contact that has that number.
        assertEquals(listOf(7L), PhonePeople.search(app, "208-555").map { it.contactId })
        val helen = PhonePeople.search(app, "helen").single()
        assertEquals("Parish Desk", helen.company)
        // Empty fields take the contact's values, and the invalid phone is replaced; the last
        // field already has a value and keeps it.
        assertEquals(listOf("Helen Cho", "helen@parishdesk.example", "208-555-7777", "Parish Desk", "kept"),
            fillFromPhone("", "", "not a number", "", "kept", helen))
        // Suggestions skip addresses already in the given set; the limit here is 5.
        assertEquals(listOf("rita@moss.example"), extraPhoneSuggestions(
            listOf(PhoneMatch(7, "Helen Cho", "helen@parishdesk.example"), PhoneMatch(8, "Rita Moss", "rita@moss.example")),
            setOf("helen@parishdesk.example"), "", 5).map { it.email })

        assertEquals("Helen Cho is already in People", vm.after { addPhoneContact(PhoneMatch(7, "Helen Cho", "helen@parishdesk.example")) })
        // Adding an existing person merges the phone's number after the number that was already
        // stored.
        assertEquals(listOf("208-555-0148", "208-555-7777"), vm.desk.contacts.single { it.id == "ct-helen" }.phones)
        assertEquals("Rita Moss added to People", vm.after { addPhoneContact(PhoneMatch(8, "Rita Moss", "rita@moss.example")) })
    }

    @Test
    fun sharesAndMailtoLinksReachTheShareInbox() {
        ShareInbox.pending = null
        val a = launch()
        // Resetting pending before each intent means a null result can only come from this intent.
        fun take(intent: Intent): SharedContent? { ShareInbox.pending = null; a.newIntent(intent); return ShareInbox.pending }
        val photo = Uri.parse("content://media.example/photo/1")
        val own = Uri.parse("content://com.dordatro.quantumconnect.files/outbox/x")
        val send = take(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo).putExtra(Intent.EXTRA_SUBJECT, "Look"))!!
        assertEquals(listOf(photo) to "Look", send.uris to send.subject)
        // The app's own file URI is dropped, the clip data repeating the photo adds no second
        // copy, and the HTML text is reduced to plain text.
        val many = take(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, own))
            .apply { clipData = ClipData.newRawUri("", photo) }
            .putExtra(Intent.EXTRA_HTML_TEXT, "<p>Hi <b>all</b></p>"))!!
        assertEquals(listOf(photo) to "Hi all", many.uris to many.text)
        // %2B in a mailto body decodes to a plus sign.
        val sendTo = take(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:jon@example.com?cc=ann@example.com&body=a%2Bb")))!!
        assertEquals(Triple(listOf("jon@example.com"), listOf("ann@example.com"), "a+b"), Triple(sendTo.to, sendTo.cc, sendTo.text))
        val view = take(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:?subject=Tea")))!!
        assertEquals("Tea", view.subject)
        // Blank shared text and non-mailto links both give no shared content.
        assertNull(take(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")))
        assertNull(take(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))))
    }
}

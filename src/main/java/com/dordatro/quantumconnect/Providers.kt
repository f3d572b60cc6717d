/*
 * Keeps an ordered table of mail providers and three lookups over it. providerById picks an entry
 * by id and falls back to the last entry, the custom server with empty hosts. detectProvider takes
 * the domain after the first @ and returns the first entry whose domains match it exactly or as a
 * parent domain, so rows with an empty domain list, such as dreamhost, cpanel and custom, are
 * never detected. applyDomain puts a typed domain into the hosts of a row flagged needsDomain,
 * which here is only the cPanel row. Order matters: detection returns the earliest match, and the
 * fallback needs custom to stay last.
 */
package com.dordatro.quantumconnect

// Known mail providers with their incoming and outgoing server settings.
// The last entry is the custom server used as the fallback.
val PROVIDERS = listOf(
    Provider(
        "dreamhost", "DreamHost",
        incomingHost = "imap.dreamhost.com", incomingPort = 993, incomingSecurity = "ssl",
        popHost = "pop.dreamhost.com", popPort = 995,
        outgoingHost = "smtp.dreamhost.com", outgoingPort = 587, outgoingSecurity = "starttls",
        note = "Use imap.dreamhost.com and smtp.dreamhost.com, not mail.yourdomain. " +
            "The username is the full email address.",
    ),
    Provider(
        "usanet", "usa.net / USAddress",
        domains = listOf("usa.net"),
        incomingHost = "imap.postoffice.net", incomingPort = 993, incomingSecurity = "ssl",
        popHost = "pop.postoffice.net", popPort = 995,
        outgoingHost = "smtp.postoffice.net", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "USA.NET mail runs on postoffice.net: imap.postoffice.net (993, SSL/TLS) " +
            "and smtp.postoffice.net (465, SSL/TLS). The user name is the full " +
            "address, e.g. name@usa.net.",
    ),
    Provider(
        "mailcom", "usa.com / mail.com",
        domains = listOf("usa.com", "mail.com"),
        incomingHost = "imap.mail.com", incomingPort = 993, incomingSecurity = "ssl",
        popHost = "pop.mail.com",
        outgoingHost = "smtp.mail.com", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "mail.com hosts @usa.com. The username is the full email address.",
    ),
    Provider(
        "gmail", "Gmail",
        domains = listOf("gmail.com", "googlemail.com"),
        incomingHost = "imap.gmail.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.gmail.com", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "Gmail needs an App Password (2-Step Verification must be on). " +
            "Make one at myaccount.google.com/apppasswords.",
    ),
    Provider(
        "outlook", "Outlook / Microsoft 365",
        domains = listOf("outlook.com", "hotmail.com", "live.com", "msn.com"),
        incomingHost = "outlook.office365.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.office365.com", outgoingPort = 587, outgoingSecurity = "starttls",
        note = "Microsoft no longer accepts passwords from mail apps. " +
            "Use Sign in with Microsoft below.",
    ),
    Provider(
        "yahoo", "Yahoo",
        domains = listOf("yahoo.com", "ymail.com"),
        incomingHost = "imap.mail.yahoo.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.mail.yahoo.com", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "Yahoo requires an app password. The username is the full address.",
    ),
    Provider(
        "icloud", "iCloud",
        domains = listOf("icloud.com", "me.com", "mac.com"),
        incomingHost = "imap.mail.me.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.mail.me.com", outgoingPort = 587, outgoingSecurity = "starttls",
        note = "Use an app-specific password from account.apple.com. " +
            "Incoming user name: the part before @ (or the full address); outgoing: the full address.",
    ),
    Provider(
        "aol", "AOL",
        domains = listOf("aol.com"),
        incomingHost = "imap.aol.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.aol.com", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "AOL asks for an app password when account security is on.",
    ),
    Provider(
        "zoho", "Zoho",
        domains = listOf("zohomail.com"),
        incomingHost = "imap.zoho.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.zoho.com", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "EU mailboxes often use imap.zoho.eu and smtp.zoho.eu.",
    ),
    Provider(
        "fastmail", "Fastmail",
        domains = listOf("fastmail.com"),
        incomingHost = "imap.fastmail.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.fastmail.com", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "An app password is the safer choice.",
    ),
    // Hosting companies: no domains to detect, chosen by hand.
    Provider(
        "godaddy", "GoDaddy",
        incomingHost = "imap.secureserver.net", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtpout.secureserver.net", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "The username is the full address.",
    ),
    Provider(
        "namecheap", "Namecheap Private Email",
        incomingHost = "mail.privateemail.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "mail.privateemail.com", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "Private Email only. Forwarding addresses have no mailbox.",
    ),
    Provider(
        "ionos", "IONOS",
        incomingHost = "imap.ionos.com", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.ionos.com", outgoingPort = 587, outgoingSecurity = "starttls",
        note = "The username is the full email address.",
    ),
    Provider(
        "comcast", "Comcast / Xfinity",
        domains = listOf("comcast.net"),
        incomingHost = "imap.comcast.net", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.comcast.net", outgoingPort = 587, outgoingSecurity = "starttls",
        note = "The username is the full @comcast.net address.",
    ),
    Provider(
        "att", "AT&T",
        domains = listOf("att.net", "sbcglobal.net", "bellsouth.net"),
        incomingHost = "imap.mail.att.net", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "smtp.mail.att.net", outgoingPort = 465, outgoingSecurity = "ssl",
        note = "AT&T usually wants a secure mail key, not the website password.",
    ),
    // cPanel hosting: applyDomain turns the placeholder servers into mail.<domain>.
    Provider(
        "cpanel", "cPanel / my domain",
        incomingHost = "mail.example.com", incomingPort = 993, incomingSecurity = "ssl",
        popHost = "mail.example.com",
        outgoingHost = "mail.example.com", outgoingPort = 587, outgoingSecurity = "starttls",
        needsDomain = true,
        note = "Bluehost, HostGator, and most cPanel hosts. Enter the domain " +
            "and the server becomes mail.thatdomain.",
    ),
    Provider(
        "custom", "Custom server",
        incomingHost = "", incomingPort = 993, incomingSecurity = "ssl",
        outgoingHost = "", outgoingPort = 587, outgoingSecurity = "starttls",
        note = "Type the servers from your host. SSL on 993 and STARTTLS on 587 " +
            "is the usual pair.",
    ),
)

/**
 * An unknown or empty id gives the custom entry instead of null, so callers get a Provider without
 * a null check. For example, providerById("nope") returns the row with id custom and blank hosts,
 * while providerById("gmail") returns the Gmail row. The table is a non-empty literal, so last()
 * cannot throw here.
 */
fun providerById(id: String): Provider = PROVIDERS.firstOrNull { it.id == id } ?: PROVIDERS.last()

/**
 * Returns null when no entry claims the address's domain, which differs from providerById, where a
 * miss falls back to custom.
 */
fun detectProvider(email: String): Provider? {
    val domain = email.substringAfter("@", "").lowercase()
    // An address with no @, nothing after it, or only whitespace after it yields null before any
    // entry is checked.
    if (domain.isBlank()) return null
    return PROVIDERS.firstOrNull { p -> p.domains.any { domain == it || domain.endsWith(".$it") } }
}

// The provider with the domain substituted in, for the cPanel rows.
fun applyDomain(provider: Provider, domain: String): Provider {
    // Returns the provider unchanged unless it needs a domain and one is given. Rows without the
    // flag, and a blank domain, keep their stored hosts, which for the cPanel row are the
    // mail.example.com placeholders.
    if (!provider.needsDomain || domain.isBlank()) return provider
    // Strips one leading "mail." before adding it back, so both "shop.org" and "mail.shop.org"
    // become "mail.shop.org". The domain is otherwise used as typed, without trimming or
    // lowercasing.
    val host = "mail." + domain.removePrefix("mail.")
    // copy keeps the ports, security modes, note and id, and replaces only the three host fields
    // with the same server name.
    return provider.copy(incomingHost = host, popHost = host, outgoingHost = host)
}

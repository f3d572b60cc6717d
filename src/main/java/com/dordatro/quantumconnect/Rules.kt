package com.dordatro.quantumconnect

/*
 * Mail rules: pure functions over the desk's letters. Actions move letters between folders or
 * change their read/star/flag state; a rule marked "stop" keeps later rules from running.
 */

// Where a condition looks:
const val RULE_FROM = "from"            // a sender (name or address)
const val RULE_TO = "to"                // a recipient
const val RULE_SUBJECT = "subject"
const val RULE_BODY = "body"
const val RULE_EXCEPT = "except"         // searches subject and body together
const val RULE_ATTACHMENT = "attachment"  // matches when the letter carries at least one file

/**
 * True when rule applies to letter. A rule is scoped to one account or "any", and fires when its
 * conditions match — all of them (all) or just one of them (any).
 */
fun ruleMatches(letter: Letter, rule: Rule): Boolean {
    // A rule with no conditions never matches, instead of matching every letter.
    if (rule.conditions.isEmpty()) return false
    // A rule scoped to "any" applies to letters from every account.
    if (rule.accountId != "any" && rule.accountId != letter.accountId) return false
    val hits = rule.conditions.map { condition -> matches(letter, condition) }
    // Any match value other than "any" requires all conditions to hold.
    return if (rule.match == "any") hits.any { it } else hits.all { it }
}

/**
 * Walk the enabled rules in order, applying each matching rule's actions to the letter. Stops early
 * after a rule marked "stop" fires, so a later rule can't move it again. Returns the updated letter.
 */
fun applyRules(letter: Letter, rules: List<Rule>, desk: Desk): Letter {
    var current = letter
    for (rule in rules) {
        if (!rule.enabled) continue
        // Tested against the letter as earlier rules left it.
        if (!ruleMatches(current, rule)) continue
        current = applyActions(current, rule, desk)
        if (rule.stop) break
    }
    return current
}

// Apply a rule's actions to one letter, resolving move/archive/trash to folder ids in the desk.
private fun applyActions(letter: Letter, rule: Rule, desk: Desk): Letter {
    var current = letter
    for (action in rule.actions) {
        // Actions run in list order, so a later folder action overrides an earlier one.
        current = when (action.type) {
            "read" -> current.copy(unread = false)
            "star" -> current.copy(starred = true)
            "flag" -> current.copy(flagged = true)
            "junk" -> {
                // If the account has no folder with this role, the letter stays where it is. The
                // same holds for archive and trash.
                folderByRole(desk, current.accountId, "junk")?.let { current.copy(folderId = it.id) } ?: current
            }
            "archive" -> {
                folderByRole(desk, current.accountId, "archive")?.let { current.copy(folderId = it.id) } ?: current
            }
            "trash" -> {
                folderByRole(desk, current.accountId, "trash")?.let { current.copy(folderId = it.id) } ?: current
            }
            "move" -> {
                // The folder has to exist on the same account as the letter before the move sticks.
                val target = desk.folders.firstOrNull { f -> f.id == action.folderId && f.accountId == current.accountId }
                target?.let { current.copy(folderId = it.id) } ?: current
            }
            else -> current
        }
    }
    return current
}

// True when one condition holds for the letter, testing its comma-separated values against the
// field's text with the condition's op. Case-insensitive; attachment has no text, so it tests for
// any files instead.
private fun matches(letter: Letter, condition: RuleCondition): Boolean {
    if (condition.field == RULE_ATTACHMENT) return letter.attachments.isNotEmpty()
    // Values are split on commas, trimmed and lowercased, and blank pieces are dropped, so "Foo,
    // ,BAR" gives ["foo", "bar"].
    val values = condition.value.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    // A condition whose values are all blank never matches, even with not_contains.
    if (values.isEmpty()) return false
    val hay: String = when (condition.field) {
        RULE_SUBJECT -> letter.subject
        // Cc counts as a recipient here too, and each person adds both name and email to the
        // searched text.
        RULE_TO -> (letter.to + letter.cc).joinToString(" ") { "${it.name} ${it.email}" }
        RULE_EXCEPT -> "${letter.subject} ${letter.text}"
        RULE_FROM -> "${letter.from.name} ${letter.from.email}"
        else -> letter.text
    }.lowercase()
    return when (condition.op) {
        "is" -> values.any { v -> hay.trim() == v || (condition.field == RULE_FROM && letter.from.email.lowercase() == v) }
        "not_contains" -> values.none { v -> hay.contains(v) }
        else -> values.any { v -> hay.contains(v) }
    }
}

// Apply every enabled rule to the letters in each account's inbox, leaving already-filed mail untouched.
fun runRulesOnInbox(desk: Desk): Desk {
    val updated = desk.letters.map { letter ->
        val inbox = folderByRole(desk, letter.accountId, "inbox")
        // Letters whose account has no inbox are left unchanged.
        if (inbox != null && letter.folderId == inbox.id) applyRules(letter, desk.rules, desk) else letter
    }
    return desk.copy(letters = updated)
}

// Which of the inbox's letters a rule's conditions would match.
fun inboxMatches(desk: Desk, rule: Rule): List<Letter> = desk.letters.filter { letter ->
    folderByRole(desk, letter.accountId, "inbox")?.id == letter.folderId && ruleMatches(letter, rule)
}

// Run ONE rule across the inbox only.
// Unlike runRulesOnInbox there's no stop — only this rule's own actions appear.
fun applyRuleToInbox(desk: Desk, rule: Rule): Desk {
    val affected = inboxMatches(desk, rule).map { it.id }.toSet()
    // When nothing matches, the same desk is returned as is.
    if (affected.isEmpty()) return desk
    return desk.copy(letters = desk.letters.map { letter ->
        if (letter.id in affected) applyActions(letter, rule, desk) else letter
    })
}

// Normalize a subject down to its bare form: strip any leading reply/forward tags.
fun bareSubject(subject: String): String {
    var s = subject.trim()
    while (true) {
        // Loops until nothing changes, so stacked tags come off one per pass. For example, "Re:
        // Fwd: AW[2]: Plan" ends as "Plan". The optional bracketed number covers counted tags like
        // "Re[3]:".
        val next = s.replace(Regex("""^(re|fw|fwd|aw|sv|antw)\s*(\[\d+])?\s*:\s*""", RegexOption.IGNORE_CASE), "").trim()
        if (next == s) break
        s = next
    }
    return s
}

// Drafting a mail rule from a selected letter: matches to the sender, the recipients,
// and the bare subject. The user adjusts it before saving.
fun ruleFromLetter(letter: Letter): Rule {
    val conditions = mutableListOf<RuleCondition>()
    if (letter.from.email.isNotBlank()) conditions += RuleCondition(RULE_FROM, "contains", letter.from.email)
    val recipients = letter.to.map { it.email }.filter { it.isNotBlank() }.distinct()
    // Joined as "a@x, b@y" so that matches() splits it back on commas. With contains, any one
    // recipient is enough.
    if (recipients.isNotEmpty()) conditions += RuleCondition(RULE_TO, "contains", recipients.joinToString(", "))
    val subject = bareSubject(letter.subject)
    // The "(no subject)" placeholder is not a real subject, so no condition is made from it.
    if (subject.isNotBlank() && subject != "(no subject)") {
        conditions += RuleCondition(RULE_SUBJECT, "contains", subject)
    }
    return Rule(newId(), "", true, letter.accountId, "all", conditions, emptyList(), false)
}

// Move a rule one slot up (-1) or down (+1) in the desk's rule list — rules apply in list order.
fun moveRule(desk: Desk, ruleId: String, step: Int): Desk {
    val from = desk.rules.indexOfFirst { it.id == ruleId }
    val to = from + step
    // Unknown ids and moves past either end leave the desk unchanged, for example moving the first
    // rule up.
    if (from < 0 || to < 0 || to >= desk.rules.size) return desk
    val reordered = desk.rules.toMutableList()
    // Remove then reinsert at the new index. For example, [a, b, c] with a moved by +1 becomes [b,
    // a, c].
    val moved = reordered.removeAt(from)
    reordered.add(to, moved)
    return desk.copy(rules = reordered)
}

// One-line summary of a rule, e.g. "Subject has “a” · Body is b → archive, star".
fun describeRule(rule: Rule, desk: Desk): String {
    val fieldLabel = mapOf(RULE_FROM to "From", RULE_TO to "To", RULE_SUBJECT to "Subject", RULE_BODY to "Body")
    val conds = rule.conditions.map { c ->
        when {
            c.field == RULE_ATTACHMENT -> "has attachment"
            c.field == RULE_EXCEPT -> "except “${c.value}”"
            c.op == "is" -> "${fieldLabel[c.field] ?: c.field} is ${c.value}"
            c.op == "not_contains" -> "${fieldLabel[c.field] ?: c.field} lacks “${c.value}”"
            else -> "${fieldLabel[c.field] ?: c.field} has “${c.value}”"
        }
    }
    val joiner = if (rule.match == "any") " or " else " · "
    val acts = rule.actions.map { a ->
        when (a.type) {
            "read" -> "mark read"; "star" -> "star"; "flag" -> "flag"
            "archive" -> "archive"; "trash" -> "move to Trash"; "junk" -> "junk"
            "move" -> "move to ${desk.folders.firstOrNull { it.id == a.folderId }?.name ?: "a folder"}"
            else -> a.type
        }
    }
    // A rule without actions is described by its conditions alone, with no arrow.
    return conds.joinToString(joiner) + if (acts.isEmpty()) "" else " → " + acts.joinToString(", ")
}

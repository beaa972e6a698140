/*
 * Builds Android Intents for acting on scanned barcode content: dialing, adding contacts, viewing
 * a URI, web search, SMS and email. Each method only constructs and returns the Intent, and
 * starting it is left to the caller. The methods share no state, and null arguments are not
 * rejected but passed on into extras or URIs.
 */
package net.zenritra.barcode.utils

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import com.google.mlkit.vision.barcode.Barcode

object IntentUtils {
    fun createDialIntent(phoneNumber: String?): Intent {
        return Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
    }

    fun createInsertContactIntentFromPhoneNumber(phoneNumber: String?): Intent {
        val intent = Intent(Intent.ACTION_INSERT)

        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber)

        return intent
    }

    fun createInsertContactIntentFromEmailAddress(emailAddress: String?): Intent {
        val intent = Intent(Intent.ACTION_INSERT)

        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailAddress)

        return intent
    }

    /**
     * Copies up to three phone numbers and three email addresses into the primary, secondary and
     * tertiary slots in list order. The nesting means a slot is filled only when every earlier
     * slot is. For example, four phones fill PHONE, SECONDARY_PHONE and TERTIARY_PHONE from
     * indexes 0, 1 and 2, and the fourth is dropped. A null contactInfo still yields an insert
     * intent, with NAME and COMPANY put as null.
     */
    fun createInsertContactIntent(contactInfo: Barcode.ContactInfo?): Intent {
        val intent = Intent(Intent.ACTION_INSERT)

        intent.type = ContactsContract.Contacts.CONTENT_TYPE

        intent.putExtra(ContactsContract.Intents.Insert.NAME, contactInfo?.name?.formattedName)
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactInfo?.organization)

        contactInfo?.phones?.let {
            if (it.isNotEmpty()) {
                intent.putExtra(
                    ContactsContract.Intents.Insert.PHONE,
                    it[0].number
                )
                if (it.size > 1) {
                    intent.putExtra(
                        ContactsContract.Intents.Insert.SECONDARY_PHONE,
                        it[1].number
                    )
                    if (it.size > 2) {
                        intent.putExtra(
                            ContactsContract.Intents.Insert.TERTIARY_PHONE,
                            it[2].number
                        )
                    }
                }
            }
        }

        contactInfo?.emails?.let {
            if (it.isNotEmpty()) {
                intent.putExtra(
                    ContactsContract.Intents.Insert.EMAIL,
                    it[0].address
                )
                if (it.size > 1) {
                    intent.putExtra(
                        ContactsContract.Intents.Insert.SECONDARY_EMAIL,
                        it[1].address
                    )
                    if (it.size > 2) {
                        intent.putExtra(
                            ContactsContract.Intents.Insert.TERTIARY_EMAIL,
                            it[2].address
                        )
                    }
                }
            }
        }

        return intent
    }

    fun createViewActionIntent(url: String?): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    /**
     * The intent names no search engine; ACTION_WEB_SEARCH goes to whatever app handles web
     * searches, with the keyword as the query.
     */
    fun createGoogleSearchIntent(keyword: String?): Intent {
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
        intent.putExtra(SearchManager.QUERY, keyword)
        return intent
    }

    fun createSmsIntent(destAddress: String?, body: String?): Intent {
        // A null address falls back to the empty string, giving the bare URI smsto:.
        val uri = Uri.parse("smsto:" + (destAddress ?: ""))
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        // sms_body is the extra that SMS apps read as the prefilled message text.
        intent.putExtra("sms_body", body )

        return intent
    }

    fun createEmailIntent(emailAddress: String?, subject: String?, emailBody: String?): Intent {
        // With an address, SENDTO with a mailto URI limits handlers to mail apps. Without one,
        // ACTION_SEND offers any app that accepts shared text.
        val intent =
            if (!emailAddress.isNullOrEmpty()) Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$emailAddress"))
            else Intent(Intent.ACTION_SEND).setType("text/plain")

        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, emailBody)
        // Assigning flags replaces any set before. NEW_TASK lets the intent be started from a
        // context that is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }
}
